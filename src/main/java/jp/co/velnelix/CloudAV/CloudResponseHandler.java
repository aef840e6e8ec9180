package jp.co.velnelix.CloudAV;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * HTTPレスポンスをCloudResponseに変換する(ステータスコードに関わらず例外にしない)
 */
final class CloudResponseHandler implements ResponseHandler<CloudResponse> {
	private CloudApiClient owner;

	CloudResponseHandler(CloudApiClient owner) {
		this.owner = owner;
	}

	@Override
	public CloudResponse handleResponse(HttpResponse response) throws IOException {
		return new CloudResponse(owner, response);
	}
}
