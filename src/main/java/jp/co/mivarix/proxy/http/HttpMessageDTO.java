/*
 * Holds one HTTP message as a header string and a body byte array, for requests and responses
 * alike. The copy constructor copies both fields from any IHttpMessage. The getters and setters
 * store and return references directly.
 */
package jp.co.mivarix.proxy.http;

import java.util.Arrays;

import jp.co.mivarix.proxy.exception.HandleException;

/**
 * HttpMessageHelper の DTO
 * 
 */
public class HttpMessageDTO implements IHttpMessage {

    protected String protocolHeader;

    protected byte[] protocolBody;

    public HttpMessageDTO() {
        protocolHeader = null;
        protocolBody = null;
    }

    /**
     * Copies the header string and clones the body. If a getter of the source throws
     * HandleException, the fields not yet copied stay null, and the exception is dropped.
     */
    public HttpMessageDTO(IHttpMessage copyFrom) {
        try {
            String head = copyFrom.getProtocolHeader();
            if (head != null) {
                protocolHeader = new String(head);
            }

            byte[] body = copyFrom.getProtocolBody();
            if (body != null) {
                protocolBody = Arrays.copyOf(body, body.length);
            }
        } catch (HandleException ignore) {
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.mivarix.proxy.http.IHttpMessage#getProtocolBody()
     */
    @Override
    public byte[] getProtocolBody() throws HandleException {
        return protocolBody;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.mivarix.proxy.http.IHttpMessage#getProtocolHeader()
     */
    @Override
    public String getProtocolHeader() throws HandleException {
        return protocolHeader;
    }


    /*
     * (非 Javadoc)
     * 
     * @see jp.co.mivarix.proxy.http.IHttpMessage#setProtocolBody(byte[])
     */
    @Override
    public void setProtocolBody(byte[] protocolBody) throws HandleException {
        // The array is kept as given, so later changes the caller makes to it show through
        // getProtocolBody.
        this.protocolBody = protocolBody;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.mivarix.proxy.http.IHttpMessage#setProtocolHeader(java.lang.String)
     */
    @Override
    public void setProtocolHeader(String protocolHeader) throws HandleException {
        this.protocolHeader = protocolHeader;
    }
}
