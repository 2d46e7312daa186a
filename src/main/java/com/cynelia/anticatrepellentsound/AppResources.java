package com.cynelia.anticatrepellentsound;

/**
 * Resource arrays that the app's views read.
 */
final class AppResources {
	private AppResources() {
	}

	static final class AspectRatioStyleable {
		/** constrain, heightRatio, ratioParent, widthRatio: indices 0 to 3 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private AspectRatioStyleable() {
		}
	}
}
