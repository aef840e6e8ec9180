package jp.co.sollevel.miraitb;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric の android-all は org.apache.http の一部 (古い SSLSocketFactory など) を持ち、サンドボックスでは
 * それが httpclient 4.5 のものより先に読まれて https の DefaultHttpClient が動かない (端末では OS の httpclient
 * が全部そろっている)。org.apache.http をテストのクラスパス (httpclient が android-all より前) から読ませる。
 * テストと起動コマンドはすべてこのランナーで動く (Robolectric はこの設定の違いではサンドボックスを分けないので、混ぜると先に動いた方の設定になる)。
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
