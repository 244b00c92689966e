/*
 * Native version lookup and the Status codes that the face and card wrappers map native integer
 * results into.
 */
package ai.icenter.face3d.native_lib;

import java.util.HashMap;
import java.util.Map;

public abstract class Utils {
	public static native String getVersion();

	public enum Status {

		INVALID(-1),
		NO_FACE(0),
		FIT(1),
		TOO_FAR(2),
		TOO_NEAR(3),
		TIME_EXCEED(4),
		NOT_STRAIGHT(5),
		AWAY_FROM_LEFT(6),
		AWAY_FROM_TOP(7),
		AWAY_FROM_RIGHT(8),
		AWAY_FROM_BOTTOM(9),
		AWAY_FROM_CENTER(10),
		UNBALANCED(11),
		STRAIGHT(12),
		LEFT_20_30(13),
		LEFT_OVER_30(14),
		RIGHT_20_30(15),
		RIGHT_OVER_30(16),
		NOT_TRACKED(17),
		TRACKED(18),
		MANY_FACES(19),
		CARD_VALID(20),
		NO_CARD(21),
		CARD_BRIGHT(22),
		CARD_LEFT(23),
		CARD_TOP(24),
		CARD_RIGHT(25),
		CARD_BOTTOM(26),
		CARD_BLUR(27),
		CARD_NEAR(28),
		CARD_FAR(29),
		CARD_TILT(30),
		CARD_FLIPPING(31),
		CARD_FLIPPING_TIMEOUT(32),
		CARD_FLIPPING_DONE(33);

		/**
		 * Filled once all constants exist, keyed by boxed Integer codes; every code is distinct,
		 * so no entry overwrites another.
		 */
		private static final Map CODE_MAP;

		static {
			CODE_MAP = new HashMap();
			for (Status status : Status.values()) {
				CODE_MAP.put(status.code, status);
			}
		}

		private final int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * fromCode(20) gives CARD_VALID, and an unknown code such as 99 gives INVALID, the same as
		 * -1.
		 */
		public static Status fromCode(int code) {
			Status status = (Status) CODE_MAP.get(code);
			return status != null ? status : INVALID;
		}
	}
}
