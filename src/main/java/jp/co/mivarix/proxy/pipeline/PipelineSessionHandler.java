/*
 * Keeps the session's AES key, indexed IVs and code in static fields, so every instance shares one
 * set of values.
 */
package jp.co.mivarix.proxy.pipeline;

import jp.co.mivarix.proxy.log.Log;
import jp.co.sollevel.miraitb.AmacheComponent;

public class PipelineSessionHandler implements ISessionHandler {


	protected static volatile String amacheCode = null;

	protected static volatile byte[] aesKey = null;

	/**
	 * One slot per IV index; an idx outside 0 to AES_IV_COUNT-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static volatile byte[][] aesIV = new byte[AmacheComponent.AES_IV_COUNT][];



	/**
	 * Renders each byte as two lowercase hex digits, e.g. -1 becomes "ff" and 10 becomes "0a".
	 */
	private StringBuffer dumpBytes2SB(byte[] bb) {
		StringBuffer sb = new StringBuffer();
		String s = null;
		for (int i=0;i<bb.length;i++) {
			int b = bb[i] & 0x00ff;
			s = Integer.toHexString(b);
			if (s.length() < 2) {
				s = '0' + s;
			}
			sb.append(s);
		}
		return sb;
	}
	
	@Override
	public byte[] getAESIV(int idx) {
		return aesIV[idx];
	}

	@Override
	public byte[] getAESKey() {
		return aesKey;
	}

	@Override
	public synchronized String getAmacheCode() {
		return amacheCode;
	}

	@Override
	public void setAESIV(int idx, byte[] iv) {
		// A null iv throws NullPointerException while this log text is built, before anything is
		// stored.
		Log.debug("AES IV[" + idx + "]:" + dumpBytes2SB(iv));
		aesIV[idx] = iv;
	}
	
	@Override
	public void setAESKey(byte[] aesKey) {
		Log.debug("AES key set.");
		PipelineSessionHandler.aesKey = aesKey;
	}

	@Override
	public synchronized void setAmacheCode(String code) {
		PipelineSessionHandler.amacheCode = code;
	}

}
