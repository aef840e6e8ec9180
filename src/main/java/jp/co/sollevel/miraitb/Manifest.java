package jp.co.sollevel.miraitb;

/**
 * 本来ならR.javaなどと同じようにビルド時に自動生成されるクラスですが
 * manifestで設定したpermission名をConstantsとして扱えるようにクラスを定義しています
 */
public final class Manifest {

    /**
     * このインナークラスのpermissionが名前はmanifestと合わせている必要があります
     *
     */
    public static final class permission {

        /**
         * manifestで設定したパーミッション名
         */
        public static final String permission =
                "jp.co.sollevel.miraitb.permission";
    }
}
