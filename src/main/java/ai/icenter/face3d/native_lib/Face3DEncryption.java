/*
 * Native accessors for key strings; getPublicKey feeds encryptReport's key encryption.
 */
package ai.icenter.face3d.native_lib;

public abstract class Face3DEncryption {
	public static native String getAES();
	public static native String getRSA();
	public static native String getPublicKey();
}
