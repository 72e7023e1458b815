/*
 * Turns a page's width/height ratio into a paper size and stores it on the document.
 * getPaperSizeForScale compares the ratio against reference ratios from getAspectRatio, each with
 * a 5% margin checked by isWithinTolerance. The first match is applied through applyPaperSize or,
 * for receipts, set directly. The order of the checks depends on the default locale: US or Canada
 * tries Letter and Legal first, and any other locale tries A4 first. Unmatched ratios fall back to
 * a wide receipt whose free side is derived from the ratio, and every unit comes out as inches.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.util.Pair;

import java.util.Locale;

import unnamed.PageDimensions;

public abstract class MTScanDocumentPageHelper {

	/**
	 * A3, A5 and AUTO have dimensions, but getPaperSizeForScale never chooses them.
	 */
	public static enum PageSize { A3, A4, A5, BUSINESS_CARD, LEGAL, LETTER, RECEIPT_NARROW, RECEIPT_WIDE, AUTO };

	// scale is width/height
	public static PageDimensions getPaperSizeForScale(MTScanDocument document, int rotation, float scale) {

		boolean useImperial = true;
		// Only an exact match with Locale.US or Locale.CANADA keeps imperial, so a locale such as
		// fr_CA takes the other branch.
		if (!Locale.getDefault().equals(Locale.US) && !Locale.getDefault().equals(Locale.CANADA)) {
			useImperial = false;
		}

		PageDimensions paperSize;

		if (useImperial) {

			// Landscape reference ratios are inverted so they are also above 1. For example,
			// Letter is 8.5/11 ≈ 0.773 in portrait and 11/8.5 ≈ 1.294 in landscape, with a 5%
			// margin of about ±0.039 in portrait. The narrow receipt (2.25 by 5) is matched on the
			// portrait ratio, 0.45, so a landscape scale is inverted for it.
			boolean isLandscape = scale > 1;

			float scaleLetter = getAspectRatio(PageSize.LETTER, isLandscape);
			float scaleLegal = getAspectRatio(PageSize.LEGAL, isLandscape);
			float scaleA4 = getAspectRatio(PageSize.A4, isLandscape);
			float scaleBusinessCard = getAspectRatio(PageSize.BUSINESS_CARD, isLandscape);

			// The bands overlap, so order decides: Letter covers 0.734–0.811 and A4 covers
			// 0.674–0.745. A ratio of 0.74 is therefore Letter here but A4 in the other branch.
			if (isWithinTolerance(scale, scaleLetter, scaleLetter * 0.05f)) {
				paperSize = applyPaperSize(PageSize.LETTER, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(scale, scaleLegal, scaleLegal * 0.05f)) {
				paperSize = applyPaperSize(PageSize.LEGAL, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(scale, scaleA4, scaleA4 * 0.05f)) {
				paperSize = applyPaperSize(PageSize.A4, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(scale, scaleBusinessCard, scaleBusinessCard * 0.05f)) {
				paperSize = applyPaperSize(PageSize.BUSINESS_CARD, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(isLandscape ? 1 / scale : scale, 0.45f, 0.022499999f)) {
				String unit = getPaperUnit(PageSize.RECEIPT_NARROW);
				paperSize = getPageDimensions(PageSize.RECEIPT_NARROW);
				paperSize.height = 5.0f;
				swapWidthHeight(paperSize, isLandscape);
				document.setPaperSize(paperSize, unit, rotation);
			}
			else {

				String unit = getPaperUnit(PageSize.RECEIPT_WIDE);
				paperSize = getPageDimensions(PageSize.RECEIPT_WIDE);

				// Width stays 3.125 in portrait and height follows from the ratio: a scale of 0.3
				// gives 3.125/0.3 ≈ 10.42. In landscape, 3.125 becomes the height and a scale of
				// 2.5 gives a width of 7.8125. A square page (scale 1) counts as portrait and gets
				// 3.125 by 3.125.
				if (isLandscape) {
					// Scale = width/height
					float original = paperSize.width;
					paperSize.width = paperSize.width * scale;
					paperSize.height = original;
				}
				else {
					paperSize.height = paperSize.width / scale;
				}

				document.setPaperSize(paperSize, unit, rotation);
			}
		}
		else {

			boolean isLandscape = scale > 1;

			float scaleLetter = getAspectRatio(PageSize.LETTER, isLandscape);
			float scaleLegal = getAspectRatio(PageSize.LEGAL, isLandscape);
			float scaleA4 = getAspectRatio(PageSize.A4, isLandscape);
			float scaleBusinessCard = getAspectRatio(PageSize.BUSINESS_CARD, isLandscape);

			if (isWithinTolerance(scale, scaleA4, scaleA4 * 0.05f)) {
				paperSize = applyPaperSize(PageSize.A4, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(scale, scaleBusinessCard, scaleBusinessCard * 0.05f)) {
				paperSize = applyPaperSize(PageSize.BUSINESS_CARD, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(isLandscape ? 1 / scale : scale, 0.45f, 0.022499999f)) {
				String unit = getPaperUnit(PageSize.RECEIPT_NARROW);
				paperSize = getPageDimensions(PageSize.RECEIPT_NARROW);
				paperSize.height = 5.0f;
				swapWidthHeight(paperSize, isLandscape);
				document.setPaperSize(paperSize, unit, rotation);
			}
			else if (isWithinTolerance(scale, scaleLetter, scaleLetter * 0.05f)) {
				paperSize = applyPaperSize(PageSize.LETTER, document, rotation, isLandscape);
			}
			else if (isWithinTolerance(scale, scaleLegal, scaleLegal * 0.05f)) {
				paperSize = applyPaperSize(PageSize.LEGAL, document, rotation, isLandscape);
			}
			else {

				String unit = getPaperUnit(PageSize.RECEIPT_WIDE);
				paperSize = getPageDimensions(PageSize.RECEIPT_WIDE);

				if (isLandscape) {
					// Scale = width/height
					float original = paperSize.width;
					paperSize.width = paperSize.width * scale;
					paperSize.height = original;
				}
				else {
					paperSize.height = paperSize.width / scale;
				}

				document.setPaperSize(paperSize, unit, rotation);
			}
		}

		// Each branch assigns a fresh object from getPageDimensions, so the result is never null.
		return paperSize;
	}

	/**
	 * Both bounds are strict, so a difference exactly equal to the margin fails. Margins are
	 * absolute, so callers pass 5% of the expected ratio.
	 */
	public static boolean isWithinTolerance(float scale, float scaleExpected, float margin) {

		float diff = scale - scaleExpected;

		return diff < margin && diff > -margin;
	}

	/**
	 * Portrait gives width/height and landscape gives height/width; for example, A4 is 0.709
	 * portrait and 1.410 landscape.
	 */
	public static float getAspectRatio(PageSize pageSize, boolean isLandscape) {

		PageDimensions paperSize = getPageDimensions(pageSize);

		float result = paperSize.width / paperSize.height;

		if (isLandscape) {
			result = paperSize.height / paperSize.width;
		}

		return result;
	}

	/**
	 * Sizes are in inches, width first. Receipts carry a height of 0 because the caller sets their
	 * length. A new object is built on each call, so callers may change it without affecting later
	 * calls.
	 */
	public static PageDimensions getPageDimensions(PageSize pageSize) {

		Pair<Float, Float> result;

		switch (pageSize) {
		case LETTER:
			result = new Pair<Float, Float>(8.5f, 11.0f);
			break;
		case LEGAL:
			result = new Pair<Float, Float>(8.5f, 14.0f);
			break;
		case BUSINESS_CARD:
			result = new Pair<Float, Float>(2.0f, 3.5f);
			break;
		case A3:
			result = new Pair<Float, Float>(11.7f, 16.5f);
			break;
		case A4:
			result = new Pair<Float, Float>(8.3f, 11.7f);

			break;
		case A5:
			result = new Pair<Float, Float>(5.8f, 8.3f);
			break;
		case RECEIPT_NARROW:
			result = new Pair<Float, Float>(2.25f, 0.0f);
			break;
		case RECEIPT_WIDE:
			result = new Pair<Float, Float>(3.125f, 0.0f);
			break;
		case AUTO:
		default:
			result = new Pair<Float, Float>(0.0f, 0.0f);
			break;
		}

		return new PageDimensions(result.first, result.second);
	}

	/**
	 * Swaps in place and returns the same object, so calls can be chained.
	 */
	public static PageDimensions swapWidthHeight(PageDimensions dim, boolean swap) {
		if (swap) {
			float width = dim.width;
			dim.width = dim.height;
			dim.height = width;
		}
		return dim;
	}

	/**
	 * Swapping for landscape makes the stored width the long side, matching the inverted ratio
	 * that picked this size.
	 */
	public static PageDimensions applyPaperSize(PageSize paperType, MTScanDocument doc, int rotation, boolean isLandscape) {

		PageDimensions paperSize = getPageDimensions(paperType);

		swapWidthHeight(paperSize, isLandscape);

		String unit = getPaperUnit(paperType);

		doc.setPaperSize(paperSize, unit, rotation);
		return paperSize;
	}

	/**
	 * Maps 90, 180 and 270 degrees to quarter turns 1–3; 0 and any other value, such as -90 or
	 * 360, give 0.
	 */
	public static int getRotationQuarter(int rotation) {

		int result;

		switch (rotation) {
		case 270:
			result = 3;
			break;
		case 180:
			result = 2;
			break;
		case 90:
			result = 1;
			break;
		case 0:
		default:
			result = 0;
			break;
		}

		return result;
	}

	public static String getPaperUnit(PageSize paperType) {

		String result;

		// Every size, listed or not, yields "inches".
		switch (paperType) {
		case LETTER:
		case LEGAL:
		case A3:
		case A4:
		case A5:
			result = "inches";
			break;
		default:
			result = "inches";
			break;
		}

		return result;
	}
}
