/*
 * Holds a fixed table of device model codes, each in a private constant, gathered into one public
 * array. All 26 constants appear in that array exactly once, ordered by maker rather than by
 * declaration. The class only carries data, and nothing in it builds or parses a user agent.
 */
package jp.co.sollevel.miraitb.app;

import jp.co.sollevel.miraitb.Constants;

public class UseragentManager implements Constants {

    /**
     * Each value is a bare five-character model code, with no maker prefix and no version suffix.
     */
    private static final String HTC_J_butterfly_HTL23 = "HTL23";

    private static final String ASUS_MeMO_Pad_8 = "AST21";

    private static final String INFOBAR_A03 = "KYV33";

    private static final String LG_G_Flex_LGL23 = "LGL23";

    private static final String LG_isai_FL_LGL24 = "LGL24";

    private static final String KYOCERA_DIGNO_M_KYL22 = "KYL22";

    private static final String KYOCERA_URBANO_L02 = "KYY22";

    private static final String KYOCERA_URBANO_L03 = "KYY23";

    private static final String AQUOS_PHONE_SERIE_mini_SHL24 = "SHL24";

    private static final String AQUOS_PHONE_SERIE_SHL23 = "SHL23";

    private static final String AQUOS_PAD_SHT22 = "SHT22";

    private static final String KYOCERA_TORQUE_G01 = "KYY24";

    private static final String Xperia_Z3_SOL26 = "SOL26";

    private static final String Xperia_Z2_Tablet_SOT21 = "SOT21";

    private static final String Xperia_Z1_SOL23 = "SOL23";

    private static final String GALAXY_Tab_S_SCT21 = "SCT21";

    private static final String AQUOS_PHONE_SERIE_SHL22 = "SHL22";

    private static final String GALAXY_S5_SCL23 = "SCL23";

    private static final String Xperia_Z_Ultra_SOL24 = "SOL24";

    private static final String KYOCERA_URBANO_V01 = "KYV31";

    private static final String LG_isai_LGL22 = "LGL22";

    private static final String GALAXY_Note_Edge_SCL24 = "SCL24";

    private static final String AQUOS_SERIE_mini_SHV31 = "SHV31";

    private static final String AQUOS_SERIE_SHL25 = "SHL25";

    private static final String Xperia_ZL2_SOL25 = "SOL25";

    private static final String LG_isai_VL_LGV31 = "LGV31";

    /**
     * Adding a model takes both a constant and an entry here, because only this array exposes the
     * codes outside the class. The 26 entries hold no duplicates, so each code appears once.
     */
    public static final String[] SCREENSHOT_SHARE_MODEL_NAMES = new String[] {
            // asus
            ASUS_MeMO_Pad_8,
            INFOBAR_A03,
            HTC_J_butterfly_HTL23,
            KYOCERA_URBANO_V01,
            KYOCERA_TORQUE_G01,
            KYOCERA_URBANO_L03,
            KYOCERA_URBANO_L02,
            KYOCERA_DIGNO_M_KYL22,
            LG_isai_VL_LGV31,
            LG_isai_FL_LGL24,
            LG_G_Flex_LGL23,
            LG_isai_LGL22,
            GALAXY_Tab_S_SCT21,
            GALAXY_Note_Edge_SCL24,
            GALAXY_S5_SCL23,
            AQUOS_SERIE_mini_SHV31,
            AQUOS_SERIE_SHL25,
            AQUOS_PAD_SHT22,
            AQUOS_PHONE_SERIE_mini_SHL24,
            AQUOS_PHONE_SERIE_SHL23,
            AQUOS_PHONE_SERIE_SHL22,
            Xperia_Z3_SOL26,
            Xperia_Z2_Tablet_SOT21,
            Xperia_ZL2_SOL25,
            Xperia_Z_Ultra_SOL24,
            Xperia_Z1_SOL23
    };

}
