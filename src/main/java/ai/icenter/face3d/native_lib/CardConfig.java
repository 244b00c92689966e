/*
 * Mutable card options for native validation; automatic card check off and type 0 by default.
 */
package ai.icenter.face3d.native_lib;

public class CardConfig {
	public boolean isCheckAutoCard = false;
	public int     type            = 0;


	public CardConfig() {}

	public CardConfig(boolean isCheckAutoCard, int type) {
		this.isCheckAutoCard = isCheckAutoCard;
		this.type = type;
	}

}
