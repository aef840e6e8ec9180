package jp.co.mivarix.proxy.exception;

/**
 * 送信先または送信元にソケットクローズを要求する例外
 * 
 */
public class SocketClosedException extends HandleException {}
