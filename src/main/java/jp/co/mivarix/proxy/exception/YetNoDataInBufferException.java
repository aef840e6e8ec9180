package jp.co.mivarix.proxy.exception;

/**
 * バッファにデータがないことを示す例外
 * 
 */
public class YetNoDataInBufferException extends HandleException {}
