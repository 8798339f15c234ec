/*
 * Turns one mark region of a scanned card into a list of normalized digit images, one entry per
 * score box, where each entry is a 28x28 image or null. extractDigits crops the region, gets cell
 * boxes from MarkSegmenter, finds dark blobs through contours, matches the blobs to cells, and
 * blends two binarized crops for each cell. extractDigitCell and normalizeDigitCell then strip
 * frame lines, handle single strokes, split or repair the digit shape and scale the result.
 * fallbackExtract rebuilds a cell, or all cells, when blob matching yields nothing. The class
 * keeps static state: imageIo is set by each extractDigits call and read by most helpers,
 * including the public ones, and repairEnabled and splitEnabled are cleared mid-pipeline and reset
 * at the end of normalizeDigitCell, so concurrent calls share and overwrite all three.
 */
package com.hw.hanvonpentech;

import com.milera.iasnative.AppConfig;
import com.milera.iasnative.entity.Mark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DigitExtractor {
	/**
	 * When false, normalizeDigitCell skips repairThinDigit. cropDigitHalf clears it, and
	 * normalizeDigitCell always runs on from that point to the reset near its end.
	 */
	static boolean repairEnabled = true;
	/**
	 * When false, normalizeDigitCell skips splitTouchingDigits. repairThinDigit clears it after
	 * replacing the digit with a drawn circle, so the circle is not split afterwards.
	 */
	static boolean splitEnabled = true;
	/**
	 * Sentinel index for fallbackExtract that means "rebuild every slot"; a real slot index of 5
	 * would be read the same way.
	 */
	private static int allCellsIndex = 5;
	/**
	 * Supplies toGrayMatrix and saveMatToFile to the helpers; it stays null until the first
	 * extractDigits call assigns it.
	 */
	private static GridConverter imageIo;

	/**
	 * 根据已识别题目坐标，提取题目分数
	 */
	public static List<Mat> extractDigits(Mat matImg, Mark mark,
			GridConverter io, int sheetType) {
		// Stored before any helper runs, because nearly every helper below converts images through
		// imageIo.
		imageIo = io;
		int markHeight = mark.height, markWidth = mark.width;
		Mat matSegment = CardImageProcessor.cropToRect(matImg, mark.rect);
		Mat temp = matSegment.clone();
		// A clone goes to the segmenter, so nothing done to its input can reach matSegment. The
		// cell size comes from the mark, and mark.total sets how many boxes are expected.
		List<Rect> manual_rect = new MarkSegmenter().segment(matSegment.clone(),
				new Size(markWidth, markHeight), mark.total, sheetType);
		// If the segmenter found fewer boxes than mark.total, missing boxes are placed beside the
		// found ones. If no layout rule matches, the list comes back empty, and the size check below
		// then sends the call to the fallback.
		manual_rect = alignRectsToMark(manual_rect, mark);

		// Produces a crop in which only bright, moderately saturated red-hue pixels are black and
		// everything else is white.
		Mat src = binarizeMark(matImg, mark);
		// Frame rows and columns are painted white so that box borders do not merge with the digit
		// blobs in the next step.
		Mat binary = whiteOutBorder(src.clone());
		// On dark ink over a white background, erosion with an 8x8 element first spreads the dark
		// areas and dilation then shrinks them back. This fills gaps smaller than about 8 px, so
		// the pieces of one handwritten digit tend to form a single blob.
		Mat m = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(8, 8));
		Imgproc.erode(binary, binary, m);
		Imgproc.dilate(binary, binary, m);

		ArrayList<MatOfPoint> point = new ArrayList<MatOfPoint>();
		Mat mat = new Mat();
		// whiteOutBorder has already reduced the image to one channel, so this conversion only
		// matters if that ever changes.
		if (binary.channels() != 1) {
			Imgproc.cvtColor(binary, binary, Imgproc.COLOR_BGR2GRAY);
		}
		// Blobs smaller than 7 px of area are dropped as specks, and those above 45% of one cell's
		// area are dropped as too big for a digit. For a 40x50 cell, the upper bound is 2000 *
		// 0.45 = 900.
		List<MatOfPoint> matOfPointList = findContourBlobs(point, binary.clone(), mat, 7,
				(int) (markWidth * markHeight * 0.45));
		List<Rect> matlist;
		if (matOfPointList.size() > 0) {
			// filterContourBoxes returns the boxes in left-to-right order and drops any wider than
			// 50 px. mergeRectCandidates then keeps the boxes that fall into cells and joins
			// pieces of the same cell.
			matlist = filterContourBoxes(matOfPointList, 50);
			matlist = mergeRectCandidates(matlist, manual_rect, mark);
		} else {
			// A null here, meaning no blob at all, is routed to the whole-mark fallback below.
			matlist = null;
		}
		// temp is binarized here with block 35 and constant 10. It feeds the fallback and the
		// second crop of each matched cell. Every fallbackExtract call blurs and re-binarizes it
		// again in place, so a slot handled after a fallback slot crops from the changed image.
		CardImageProcessor.adaptiveBinarize(temp, temp, 35, 10);
		if (matlist == null) {
			return fallbackExtract(temp, manual_rect, allCellsIndex, mark);
		}
		// Without segmenter boxes, the slot matching below cannot use cell geometry, so the whole
		// mark goes to the fallback, which then searches for contours itself.
		if (manual_rect.size() == 0) {
			return fallbackExtract(temp, manual_rect, allCellsIndex, mark);
		}
		// The result has mark.total entries, and a null entry means no blob was matched to that
		// slot. It may also be empty when a single blob's center falls in none of the cells, which
		// the else branch below then routes to the fallback.
		List<Rect> matlist2 = assignRectsToSlots(matlist, mark.total, manual_rect);
		int matlistSize = matlist2.size();
		if (matlistSize > 0) {
			// 根据识别的数字矩形集合，构建数字图像集合
			List<Mat> result = new ArrayList<Mat>();
			// Each slot either has a matched blob, and so gets the blended two-source crop, or is
			// null and is rebuilt alone by fallbackExtract.
			for (int i = 0; i < matlistSize; i++) {
				if (matlist2.get(i) == null) {
					// manual_rect is non-empty at this point, so fallbackExtract takes its box
					// path and returns one entry for this index. That entry is null when
					// extractDigitCell finds no digit.
					List<Mat> mins = fallbackExtract(temp, manual_rect, i, mark);
					if (mins != null) {
						result.add(mins.get(0));
					} else {
						result.add(null);
					}
				} else {
					// The unwidened box is kept as a copy. The next lines widen the Rect held in
					// manual_rect itself, so the list changes in place.
					Rect rect_temp = manual_rect.get(i).clone();
					Rect rect = manual_rect.get(i);
					// The box grows by 6 px above and below. For example, y=20, h=40 becomes y=14,
					// h=52, so strokes touching the cell edge are not cut.
					rect.y = rect.y - 6;
					rect.height = rect.height + 12;
					// First source: the red-filtered crop with a 10-row band at the top and bottom
					// and a 3-column band at each side painted white, then binarized with constant
					// 30.
					Mat temp2 = whiteOutFrame(CardImageProcessor.cropToRect(src, rect));
					CardImageProcessor.adaptiveBinarize(temp2, temp2, 35, 30);
					// Second source: the plain binarized crop with its frame lines removed by
					// cleanDigitEdges.
					Mat temp1 = cleanDigitEdges(CardImageProcessor.cropToRect(temp, rect));
					CardImageProcessor.adaptiveBinarize(temp1, temp1, 35, 30);
					Mat overlap = new Mat(temp2.size(), temp2.type());
					// Equal-weight blending makes a pixel 0 where both sources are dark, about 127
					// where only one is dark, and 255 where neither is. The adaptive binarization
					// that follows decides the mixed pixels against their neighborhood.
					Core.addWeighted(temp2, 0.5, temp1, 0.5, 0.0, overlap);
					CardImageProcessor.adaptiveBinarize(overlap, overlap, 35, 20);
					// matlist2 is passed as the slot list, so a null entry there tells
					// extractInnerDigit and fallbackDigitImage that a slot had no matched blob.
					Mat digit = extractDigitCell(rect, overlap, i, matlist2, rect_temp);
					result.add(digit);
				}
			}
			return result;
		} else {
			return fallbackExtract(temp, manual_rect, allCellsIndex, mark);
		}
	}

	/**
	 * Returns the smallest rectangle that covers every point, using x from the first sort and y
	 * from the second. For example, x from 3 to 10 and y from 5 to 20 give Rect(3,5,8,16). The
	 * caller's list is re-sorted in place and ends up ordered by y. An empty list has no first
	 * element, so at least one point is required.
	 */
	private static Rect boundingBox(List<Point> pointList) {
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				// Each coordinate is cast to int before the subtraction, so the fractional parts
				// of the points are ignored in the ordering.
				return (int) arg0.x - (int) arg1.x;
			}
		});

		double xMin = pointList.get(0).x;
		double width = pointList.get(pointList.size() - 1).x - xMin;

		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				return (int) arg0.y - (int) arg1.y;
			}
		});
		double yMax = pointList.get(pointList.size() - 1).y;
		double yMin = pointList.get(0).y;
		Point position = new Point(xMin, yMin);
		Size size = new Size(width + 1, yMax - yMin + 1);
		return new Rect(position, size);
	}

	/**
	 * Removes pixels in the outer 7.5% of columns on each side that have fewer than two neighbors
	 * in the adjacent columns. Only the six left and right neighbors are counted, not the pixels
	 * straight above or below. A lone vertical line left by a cell border therefore has no counted
	 * neighbors and is erased, while a stroke that spreads sideways survives.
	 */
	private static Mat trimEdgeColumns(Mat src, int[][] matri,
			List<Point> pointList, int localWidth) {
		List<Point> listEdgePointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, src.width(), src.height()),
				src.width(), src.height(), 0);
		Collections.sort(listEdgePointList, new Comparator<Point>() {
			@Override
			public int compare(Point o1, Point o2) {
				return (int) (o1.x - o2.x);
			}
		});
		// For a width of 40, the edge bands are columns 0 to 3 (up to 3.0) and 37 to 39 (from
		// 37.0).
		for (int i = 0; i < localWidth; i++) {
			if (i <= localWidth * 0.075 || i >= localWidth * 0.925) {
				List<Point> listEdge = new ArrayList<Point>();
				for (int j = 0; j < pointList.size(); j++) {
					Point p = pointList.get(j);
					if (p.x == i) {
						listEdge.add(p);
					}
				}
				if (listEdge.size() > 0) {
					for (int t = 0; t < listEdge.size(); t++) {
						Point point = listEdge.get(t);
						Point right = new Point(point.x + 1, point.y);
						Point right_top = new Point(point.x + 1, point.y - 1);
						Point right_bottom = new Point(point.x + 1, point.y + 1);
						Point left = new Point(point.x - 1, point.y);
						Point left_bottom = new Point(point.x - 1, point.y + 1);
						Point left_top = new Point(point.x - 1, point.y - 1);
						int count = 0;
						// Neighbors are looked up in pointList as the caller computed it, so
						// pixels erased earlier in the chain still count as neighbors here.
						if (pointList.contains(right)) {
							count = count + 1;
						}
						if (pointList.contains(right_top)) {
							count = count + 1;
						}
						if (pointList.contains(right_bottom)) {
							count = count + 1;
						}
						if (pointList.contains(left)) {
							count = count + 1;
						}
						if (pointList.contains(left_bottom)) {
							count = count + 1;
						}
						if (pointList.contains(left_top)) {
							count = count + 1;
						}
						if (count < 2) {
							src.put((int) point.y, (int) point.x, 255);
						}
					}
				}
			}
		}
		return src;
	}

	/**
	 * Looks in the top five rows for a gap between two stroke pieces. If the lower part of the
	 * digit and the rest of its shape pass the strict single-stroke test, a 2 px black line is
	 * drawn across that gap on src, closing the top of the digit. In every case, src is returned.
	 */
	private static Mat drawSeparatorLine(Mat src) {
		Rect rect = new Rect(0, 0, src.width(), src.height());
		int width = src.width();
		int height = src.height();
		List<Point> listPointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, rect, width, height, 0);
		Collections.sort(listPointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				// After the sort, the rows are grouped by scanning the list. Within a row, the
				// points keep the order they had, because the sort is stable.
				return (int) (t.y - s.y);
			}
		});
		boolean flag = false;
		Point p1 = null;
		Point p2 = null;
		List<List<Point>> listRowMatOfPointList = new ArrayList<>();
		// 在前几行中查找两段笔画之间的间隙
		search:
		for (int i = 0; i < height && i <= 4; i++) {
			List<Point> listPXMatOfPointList1 = new ArrayList<>();
			for (int j = 0; j < listPointList.size(); j++) {
				Point point = listPointList.get(j);
				if (point.y == i) {
					listPXMatOfPointList1.add(point);
				}
			}
			listRowMatOfPointList.add(listPXMatOfPointList1);
			// A row needs at least three points to be checked. The gap must be more than 3 px wide
			// in row 0, but only more than 1 px in later rows.
			if (listPXMatOfPointList1.size() > 2) {
				for (int index = 0; index < listPXMatOfPointList1.size() - 1; index++) {
					double d = listPXMatOfPointList1.get(index + 1).x
							- listPXMatOfPointList1.get(index).x;
					if ((d > 3 && i == 0) || (d > 1 && i > 0)) {
						p1 = listPXMatOfPointList1.get(index);
						p2 = listPXMatOfPointList1.get(index + 1);
						if (i > 0) {
							double d_max_x = listPXMatOfPointList1.get(index + 1).x;
							double d_min_x = listPXMatOfPointList1.get(index).x;
							List<Point> listMatOfPointList = listRowMatOfPointList.get(i - 1);
							int count = 0;
							for (int k = 0; k < listMatOfPointList.size(); k++) {
								Point poi = listMatOfPointList.get(k);
								if (poi.x > d_min_x && poi.x < d_max_x) {
									count += 1;
								}
							}
							// The gap counts as closed by the row above when that row fills it
							// exactly. For example, a gap from x=5 to x=9 has d=4, and points at
							// 6, 7 and 8 in the previous row give count=3, so 4 == 3+1 ends the
							// search with no line.
							if (d == count + 1) {
								break search;
							}
						}
						flag = true;
						break search;
					}
				}
			}
		}
		if (flag) {
			// The crop starts two rows below the two-thirds mark, so only the bottom third of the
			// digit is tested for being a single stroke.
			Mat dest = CardImageProcessor.cropToRect(src, new Rect(0, height / 3
					* 2 + 2, width, height));
			int width_dest = dest.width();
			int height_dest = dest.height();
			if (isSingleStrokeStrict(dest, width_dest, height_dest, false)) {
				Mat temp = src.clone();
				for (int i = 0; i < height; i++) {
					List<Point> listPXMatOfPointList1 = new ArrayList<>();
					for (int j = 0; j < listPointList.size(); j++) {
						Point point = listPointList.get(j);
						if (point.y == i) {
							listPXMatOfPointList1.add(point);
						}
					}
					if (listPXMatOfPointList1.size() > 0) {
						// In this copy, rows 0 to 6 are erased entirely. In each lower row, only
						// the last two listed points are kept. The second test then checks whether
						// the remaining shape still forms one stroke.
						if (i < 7) {
							for (int k = 0; k < listPXMatOfPointList1.size(); k++) {
								Point poi = listPXMatOfPointList1.get(k);
								temp.put((int) poi.y, (int) poi.x, 255);
							}
						} else {
							for (int k = 0; k < listPXMatOfPointList1.size() - 1; k++) {
								Point poi = listPXMatOfPointList1.get(k);
								if (k != listPXMatOfPointList1.size() - 1
										&& k != listPXMatOfPointList1.size() - 2) {
									temp.put((int) poi.y, (int) poi.x, 255);
								}
							}
						}
					}
				}
				Rect rect_temp = boundingBox(CardImageProcessor
						.growRegionColsExactStep(imageIo.toGrayMatrix(temp), 0, rect, width, height,
								0));
				Mat temp1 = CardImageProcessor.cropToRect(temp, rect_temp);
				int width1 = temp1.width();
				int height1 = temp1.height();
				if (isSingleStrokeStrict(temp1, width1, height1, false)) {
					Imgproc.line(src, p1, p2, new Scalar(0, 0, 0), 2);
				}
			}
		}
		return src;
	}

	/**
	 * Keeps a pixel as black when its hue is in one of two red bands and it has moderate
	 * saturation (96 to 239) and high value (above 210). Every other pixel, and every pixel in the
	 * last five rows, becomes white. The returned Mat keeps the 3-channel HSV layout, but every
	 * pixel is either all 0 or all 255.
	 */
	private static Mat binarizeMark(Mat input, Mark mark) {
		Rect rect = mark.rect;
		Mat src = CardImageProcessor.cropToRect(input, rect);

		// Min-max normalization stretches the crop to the full 0 to 255 range before the color
		// test, so the fixed saturation and value limits apply to a contrast-adjusted image.
		Core.normalize(src, src, 0, 255, Core.NORM_MINMAX, -1, new Mat());
		Mat m = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
		Imgproc.erode(src, src, m);
		Imgproc.dilate(src, src, m);
		Mat dst = new Mat(src.size(), src.type());
		Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2HSV);
		int height = dst.rows();
		int width = dst.cols();
		// 遍历判断hsv范围
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				double[] hsv = dst.get(row, col).clone();
				double h = hsv[0];
				// The bottom five rows are forced to white regardless of color.
				if (row >= height - 5) {
					hsv[0] = 255;
					hsv[1] = 255;
					hsv[2] = 255;
					dst.put(row, col, hsv);
				} else if ((h >= 0 && h < 22) || (h > 150 && h < 200)) {
					// 红色
					if (hsv[1] > 95 && hsv[1] < 240) {
						// For example, h=10, s=150 and v=230 turn black, while the same pixel with
						// v=200 turns white.
						if (hsv[2] > 210) {
							hsv[0] = 0;
							hsv[1] = 0;
							hsv[2] = 0;
							dst.put(row, col, hsv);
						} else {
							hsv[0] = 255;
							hsv[1] = 255;
							hsv[2] = 255;
							dst.put(row, col, hsv);
						}
					} else {
						hsv[0] = 255;
						hsv[1] = 255;
						hsv[2] = 255;
						dst.put(row, col, hsv);
					}
				} else {
					hsv[0] = 255;
					hsv[1] = 255;
					hsv[2] = 255;
					dst.put(row, col, hsv);
				}
			}
		}
		// The blur softens the hard 0/255 edges before the later adaptive binarization in
		// extractDigits.
		CardImageProcessor.blurImage(dst, 1);
		return dst;
	}

	private static void saveDebugImage(Mat mat) {
		// The file name is the current time in milliseconds, under a num subfolder of the
		// configured temp directory. Two calls in the same millisecond write to the same file.
		File fileTmp = new File(AppConfig.tempDir + "num/"
				+ System.currentTimeMillis() + ".png");
		imageIo.saveMatToFile(mat, fileTmp, 100);
	}

	/**
	 * Searches a narrow, tall window centered on dest. Its width is a quarter of rect.width and
	 * its height is three times rect.height, so a 40x50 rect gives a 10x150 window. The window is
	 * widened by 3 px on each side for the later tries. The first try that returns more than 10
	 * points wins; otherwise the result is null.
	 */
	private static List<Point> locateDigitPoints(Rect rect, Mat dest) {
		double width = rect.width * 0.25;
		double height = rect.height * 3;
		Size size = new Size(width, height);
		double x = dest.width() / 2 - width / 2.0;
		double y = dest.height() / 2 - height / 2.0;
		Rect rect_temp = new Rect(new Point(x, y), size);
		int[][] matri = imageIo.toGrayMatrix(dest.clone());
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, rect_temp,
				rect.width + 2, rect.height + 2, 6);
		if (pointList.size() > 10) {
			return pointList;
		}
		pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, rect_temp,
				rect.width + 2, rect.height + 2, 6);
		if (pointList.size() > 10) {
			return pointList;
		}
		// Growing width and height by 6 while moving x and y back by 3 keeps the window centered.
		rect_temp.width += 6;
		rect_temp.height += 6;
		rect_temp.x -= 3;
		rect_temp.y -= 3;
		pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, rect_temp,
				rect.width + 2, rect.height + 2, 8);
		if (pointList.size() > 10) {
			return pointList;
		}
		rect_temp.width += 6;
		rect_temp.height += 6;
		rect_temp.x -= 3;
		rect_temp.y -= 3;
		pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, rect_temp,
				rect.width + 2, rect.height + 2, 6);
		if (pointList.size() > 10) {
			return pointList;
		}
		return null;
	}

	/**
	 * Rebuilds digits when the blob matching gave nothing usable. matImg is blurred and
	 * re-binarized in place, so the caller's Mat changes. When index equals allCellsIndex every
	 * slot is rebuilt; otherwise only the slot at index is.
	 */
	private static List<Mat> fallbackExtract(Mat matImg, List<Rect> rectList,
			int index, Mark mark) {
		List<Mat> list = new ArrayList<>();
		CardImageProcessor.blurImage(matImg, 1);
		CardImageProcessor.adaptiveBinarize(matImg, matImg, 31, 8);

		// With known cell boxes the boxes are used directly. With index == allCellsIndex this needs
		// at least mark.total boxes in rectList, or get(i) throws.
		if (rectList.size() > 0) {
			// Each box is re-centered vertically to exactly 52 rows. d = 52 - height, y moves up
			// by d/2, and height becomes 52. For example, y=20, h=40 gives y=14, h=52, and h=57
			// gives y=22, h=52. The Rect inside rectList is changed in place.
			if (index == allCellsIndex) {
				for (int i = 0; i < mark.total; i++) {
					Rect tempRect = rectList.get(i).clone();
					Rect rect = rectList.get(i);
					int height = rect.height;
					double d = (52 - height);
					rect.y = (int) (rect.y - d / 2);
					rect.height = (int) (height + d);

					// cleanDigitEdges looks for a bottom frame line only in rows 44 to 49, which
					// lie near the bottom of this 52-row crop.
					Mat temp = CardImageProcessor.cropToRect(matImg, rect);
					temp = cleanDigitEdges(temp);
					list.add(extractDigitCell(rect, temp, i, rectList, tempRect));
				}
			} else {
				System.out.println(".......markList...single...");
				Rect tempRect = rectList.get(index).clone();
				Rect rect = rectList.get(index);
				int height = rect.height;
				double d = (52 - height);
				rect.y = (int) (rect.y - d / 2);
				rect.height = (int) (height + d);

				Mat temp = CardImageProcessor.cropToRect(matImg, rect);
				temp = cleanDigitEdges(temp);
				list.add(extractDigitCell(rect, temp, index, rectList, tempRect));
			}
			return list;
		}

		System.out.println(".......getMatOfPoint......");
		// Contours are found on a copy, so matImg stays intact for the crops below.
		Mat dest = matImg.clone();
		ArrayList<MatOfPoint> matOfPointList = new ArrayList<MatOfPoint>();
		Mat mat = new Mat();
		if (dest.channels() != 1) {
			Imgproc.cvtColor(dest, dest, Imgproc.COLOR_BGR2GRAY);
		}
		// The area limits are 30% to 170% of one cell's area. For a 40x50 cell, that means 600 to
		// 3400.
		int min = (int) (mark.width * mark.height * 0.3);
		int max = (int) (mark.width * mark.height * 1.7);
		List<MatOfPoint> matOfPointList2 = findContourBlobs(matOfPointList, dest, mat, min, max);
		System.out.println(".......matOfPointList.size() " + matOfPointList2.size());
		if (matOfPointList2.size() > 0) {
			// Boxes wider than 53 px are dropped. If none remain, the fallback gives up and
			// returns null.
			List<Rect> list1 = filterContourBoxes(matOfPointList2, 53);
			if (list1.size() == 0) {
				return null;
			}
			// 合并相互包含的矩形
			List<Rect> listTemp = new ArrayList<>();
			// When a later box's top-left corner lies inside the current box, the pair is counted
			// as one, the inner box is taken out of the list, and the kept box is the inner one if
			// it is wider than 30 px. flag limits each outer box to a single entry.
			for (int i = 0; i < list1.size(); i++) {
				boolean flag = false;
				Rect temp1 = list1.get(i);
				for (int j = i + 1; j < list1.size(); j++) {
					Rect temp2 = list1.get(j);
					if (temp1.contains(new Point(temp2.x, temp2.y))) {
						list1.remove(j--);
						if (flag) {
							continue;
						}
						flag = true;
						if (temp2.width > 30) {
							listTemp.add(temp2);
						} else {
							listTemp.add(temp1);
						}
					} else {
						if (flag) {
							continue;
						}
						flag = true;
						listTemp.add(temp1);
					}
				}
				if (!flag) {
					listTemp.add(temp1);
				}
			}
			// One or two boxes are expanded to mark.total by adding boxes beside them. A count it
			// cannot place yields an empty list, and the checks below then turn every requested
			// slot into null.
			List<Rect> list2 = alignRectsToMark(listTemp, mark);

			if (index == allCellsIndex) {
				for (int i = 0; i < mark.total; i++) {
					// With fewer than mark.total boxes, a slot cannot be tied to a box position,
					// so each slot becomes null instead of being shifted.
					if (list2.size() >= mark.total) {
						Rect tempRect = list2.get(i).clone();
						Rect rect = list2.get(i);
						int height = rect.height;
						double d = (52 - height);
						rect.y = (int) (rect.y - d / 2);
						rect.height = (int) (height + d);

						Mat temp = CardImageProcessor.cropToRect(matImg, rect);
						temp = cleanDigitEdges(temp);
						list.add(extractDigitCell(rect, temp, i, list2, tempRect));
					} else {
						list.add(null);
					}
				}
			} else {
				// The single-slot path needs a box at position index. Otherwise that slot is null.
				if (list2.size() >= index + 1) {
					Rect tempRect = list2.get(index).clone();
					Rect rect = list2.get(index);
					int height = rect.height;
					double d = (52 - height);
					rect.y = (int) (rect.y - d / 2);
					rect.height = (int) (height + d);

					Mat temp = CardImageProcessor.cropToRect(matImg, rect);
					temp = cleanDigitEdges(temp);
					list.add(extractDigitCell(rect, temp, index, list2, tempRect));
				} else {
					list.add(null);
				}
			}
			return list;
		}
		return null;
	}

	/**
	 * Turns a cropped cell into the final 28x28 digit image, or returns null for an empty cell.
	 * Checks that can decide early (too short, tiny and mostly filled, a solid inner block, a
	 * single stroke) return directly. Everything else goes through cropping, line drawing, repair,
	 * splitting and thinning, then is padded to a square, scaled to 20x20 and framed to 28x28.
	 * Only rectList and index are used for the slot-dependent decisions.
	 */
	private static Mat normalizeDigitCell(Mat dest, Rect rect, int index,
			List<Rect> rectList, Rect tempRect) {
		// 边框或者底线被截了一半，这类先处理了
		int border = -1;
		// A box within 6 px of the top or bottom of the crop means the cell frame was probably cut
		// through. thinStrokes only checks whether border is non-negative.
		if (rect.y <= 6) {
			System.out.println("上面格子出界了");
			border = 0;
		} else if ((rect.y + rect.height) >= (dest.height() - 6)) {
			System.out.println("下面格子出界了");
			border = 1;
		}
		Mat src = CardImageProcessor.cropToRect(dest, rect);
		// 不足6px高度
		if (src.height() < 6) {
			return null;
		}
		// For crops under 10x10, the rows from 3 down are checked. If more than 80% of them is
		// ink, the crop is treated as a filled speck and dropped. For an 8x8 crop, that means more
		// than 32 of 40 pixels.
		if (src.height() < 10 && src.width() < 10) {
			Rect rect_temp = new Rect(0, 3, src.width(), src.height());
			int[][] matri = imageIo.toGrayMatrix(src);
			if (((double) CardImageProcessor
					.growRegionColsExactStep(matri, 0, rect_temp, src.width(),
							src.height() - 3, 0).size())
					/ ((src.height() - 3) * src.width()) > 0.8) {
				return null;
			}
		}
		if (src.width() > 15 && src.height() > 20) {
			// extractInnerDigit returns src itself when it does not decide. Any other result, a
			// drawn circle or null, is final for this cell.
			Mat mat = extractInnerDigit(src, index, rectList);
			if (mat != src) {
				return mat;
			} else {
				src = mat;
			}
		}
		// 单笔画时直接生成竖线
		if (isSingleStroke(src.clone(), src.width(), src.height(), true, 0.2)) {
			Size size = new Size(28, 28);
			Mat mat = new Mat(size, src.type());
			for (int h = 0; h < 28; h++) {
				for (int w = 0; w < 28; w++) {
					mat.put(h, w, 255);
				}
			}
			Imgproc.line(mat, new Point(28 / 2, 6), new Point(28 / 2, 22),
					new Scalar(0, 255, 0), 2);
			return mat;
		}

		// Crops 6 to 19 px wide and under 20 px tall follow the same "src means undecided" rule as
		// extractInnerDigit.
		if (src.height() < 20 && src.width() < 20 && src.width() > 5) {
			Mat mat = fallbackDigitImage(src, index, rectList);
			if (mat != src) {
				return mat;
			} else {
				src = mat;
			}
		}
		// Tall crops are checked for one half being a single stroke, and that half may be cut off.
		if (src.height() > 24 && src.width() > 10) {
			src = cropDigitHalf(src);
		}
		double h = src.height();
		double w = src.width();
		// Narrow shapes qualify for the cut: those taller than 32 px or at most 11 px wide, with
		// width about 0.514 of height or less. For example, h=40, w=18 gives 0.45 and loses three
		// bottom rows if its bottom part is one stroke, while h=30, w=20 is left alone.
		if ((h > 32 || w <= 11) && w / h <= 0.5142857142857142) {
			src = trimBottomStroke(src);
			System.out.println("宽高比例失常");
		}
		// The order matters. The gap closing by drawSeparatorLine comes before repairThinDigit,
		// which may replace the digit with a circle and clear splitEnabled for the split step
		// right after it.
		src = drawSeparatorLine(src);
		if (repairEnabled) {
			src = repairThinDigit(src);
		}
		if (splitEnabled && src.height() > 15) {
			src = splitTouchingDigits(src);
		}
		src = thinStrokes(src, border);
		// 中心居中，像素宽高比为1:1
		w = src.width();
		h = src.height();
		// The shorter side is padded with white to make the image square. An odd difference leaves
		// it one pixel short: h=31, w=20 gives l=5 and a 30x31 image. The resize to 20x20 then
		// removes that small mismatch.
		if (h > w) {
			int l = (int) ((h - w) / 2);
			Core.copyMakeBorder(src, src, 0, 0, l, l, Core.BORDER_CONSTANT,
					new Scalar(255, 255, 255));
		} else {
			int l = (int) ((w - h) / 2);
			Core.copyMakeBorder(src, src, l, l, 0, 0, Core.BORDER_CONSTANT,
					new Scalar(255, 255, 255));
		}

		int blocksize = 35;
		int c = 20;
		CardImageProcessor.adaptiveBinarize(src, src, blocksize, c);
		Size size = new Size(20, 20);
		// 统一缩放到20x20
		Imgproc.resize(src, src, size, 0, 0, Imgproc.INTER_CUBIC);
		Core.copyMakeBorder(src, src, 4, 4, 4, 4, Core.BORDER_CONSTANT,
				new Scalar(255, 255, 255));
		if (src.channels() != 1) {
			Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY, 1);
		}
		// A final fixed threshold of 20 turns the cubic-interpolated gray edges back into pure
		// black and white.
		CardImageProcessor.binarize(src, src, 20);

		// Reset here so the next cell starts with both steps enabled, whatever cropDigitHalf or
		// repairThinDigit did to this one.
		repairEnabled = true;
		splitEnabled = true;
		return src;
	}

	/**
	 * Erases pixels in two row bands that have fewer than two neighbors in the rows directly above
	 * and below. Only the six up and down neighbors count, so a one-pixel-thick horizontal border
	 * line has none and is removed. The bands are rows 2 to 17.4% of height and rows from 82.6% of
	 * height up to row 51. For a 52-row crop, these are rows 2 to 9 and 43 to 51.
	 */
	private static Mat trimHorizontalEdges(Mat src, int height, int[][] matri,
			List<Point> pointList) {
		for (int row = 0; row < height; row++) {
			if ((row >= 2 && row <= (height * 0.174))
					|| (row <= 51 && row >= (height * 0.826))) {
				List<Point> listPoint = new ArrayList<Point>();
				for (int j = 0; j < pointList.size(); j++) {
					Point p = pointList.get(j);
					if (p.y == row) {
						listPoint.add(p);
					}
				}
				if (listPoint.size() > 0) {
					for (int t = 0; t < listPoint.size(); t++) {
						Point point = listPoint.get(t);
						Point top = new Point(point.x, point.y - 1);
						Point right_top = new Point(point.x + 1, point.y - 1);
						Point left_top = new Point(point.x - 1, point.y - 1);
						Point bottom = new Point(point.x, point.y + 1);
						Point right_bottom = new Point(point.x + 1, point.y + 1);
						Point left_bottom = new Point(point.x - 1, point.y + 1);
						int count = 0;
						if (pointList.contains(top)) {
							count = count + 1;
						}
						if (pointList.contains(right_top)) {
							count = count + 1;
						}
						if (pointList.contains(left_top)) {
							count = count + 1;
						}
						if (pointList.contains(bottom)) {
							count = count + 1;
						}
						if (pointList.contains(right_bottom)) {
							count = count + 1;
						}
						if (pointList.contains(left_bottom)) {
							count = count + 1;
						}
						if (count < 2) {
							src.put((int) point.y, (int) point.x, 255);
						}
					}
				}
			}
		}
		return src;
	}

	/**
	 * Rebuilds the digit on a white canvas, keeping only pixels with at least two of their four
	 * direct neighbors inked. This removes stray pixels, stroke tips and isolated diagonal steps.
	 * When border is non-negative, it then cuts frame remnants above or below the digit. The
	 * result is cropped to its ink. Any row split into exactly two runs may then have each side's
	 * runs redrawn as a 3 px line along their middle points.
	 */
	private static Mat thinStrokes(Mat src, int border) {
		CardImageProcessor.binarize(src, src, 20);
		Mat dest = new Mat(src.size(), src.type());
		Rect rect = new Rect(0, 0, src.width(), src.height());
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, rect, src.width(), src.height(), 0);
		for (int h = 0; h < dest.height(); h++) {
			for (int w = 0; w < dest.width(); w++) {
				dest.put(h, w, 255);
			}
		}
		for (int i = 0; i < pointList.size(); i++) {
			Point point = pointList.get(i);
			Point left = new Point(point.x - 1, point.y);
			Point right = new Point(point.x + 1, point.y);
			Point top = new Point(point.x, point.y - 1);
			Point bottom = new Point(point.x, point.y + 1);
			int count = 0;
			if (pointList.contains(left)) {
				count = count + 1;
			}
			if (pointList.contains(right)) {
				count = count + 1;
			}
			if (pointList.contains(bottom)) {
				count = count + 1;
			}
			if (pointList.contains(top)) {
				count = count + 1;
			}
			if (count < 2) {
				dest.put((int) point.y, (int) point.x, 255);
			} else {
				double[] value = src.get((int) point.y, (int) point.x).clone();
				dest.put((int) point.y, (int) point.x, value);
			}
		}
		// This is the number of rows kept below the last gap row when cutting below: 2 for images
		// wider than 19 px, otherwise 1.
		int max = dest.width() > 19 ? 2 : 1;
		if (border >= 0) {
			// 去除格子边框残留
			List<Point> gapPoints = new ArrayList<>();
			List<List<Point>> rowList = new ArrayList<>();
			List<Point> sortedPoints = CardImageProcessor.growRegionColsExactStep(
					imageIo.toGrayMatrix(dest), 0, new Rect(0, 0, dest.width(), dest.height()),
					dest.width(), dest.height(), 0);
			// The points are sorted by x, so each row collected below lists its points from left
			// to right.
			Collections.sort(sortedPoints, new Comparator<Point>() {
				@Override
				public int compare(Point t, Point s) {
					return (int) (t.x - s.x);
				}
			});
			for (int row = 0; row < dest.height(); row++) {
				List<Point> listPointList = new ArrayList<>();
				for (int i = 0; i < sortedPoints.size(); i++) {
					Point point = sortedPoints.get(i);
					if (point.y == row) {
						listPointList.add(point);
					}
				}
				// Only rows with at least three points are kept. The left end of every gap wider
				// than 1 px is recorded, in row order.
				if (listPointList.size() > 2) {
					rowList.add(listPointList);
					for (int j = 0; j < listPointList.size() - 1; j++) {
						if (listPointList.get(j + 1).x - listPointList.get(j).x > 1) {
							gapPoints.add(listPointList.get(j));
						}
					}
				}
			}
			if (gapPoints.size() > 3) {
				double y_min = gapPoints.get(0).y;
				double y_max = gapPoints.get(gapPoints.size() - 1).y;
				// Cutting below is allowed only when the last two gap rows are adjacent, and
				// cutting above only when the first two are. The next checks also require the
				// first gap row to lie in the top quarter and the last gap row in the bottom
				// quarter. For a height of 40, that means y_min at most 10 and y_max at least 30.
				boolean down_flag = !(y_max - gapPoints.get(gapPoints.size() - 2).y > 1);
				boolean top_flag = gapPoints.get(1).y - y_min == 1;
				if (y_min > (dest.height() / 2) * 0.5) {
					top_flag = false;
				}
				if (y_max < (dest.height() / 2) * 1.5) {
					down_flag = false;
				}
				int t_length = 0;
				for (int j = 0; j < rowList.size(); j++) {
					List<Point> rowPoints = rowList.get(j);
					if (rowPoints.get(0).y == y_min) {
						t_length = (int) (rowPoints.get(rowPoints.size() - 1).x - rowPoints.get(0).x);
						break;
					}
				}
				// If any row above the first gap row spans wider than that row, the rows above are
				// kept.
				if (t_length != 0) {
					for (int j = 0; j < rowList.size(); j++) {
						List<Point> rowPoints = rowList.get(j);
						if (rowPoints.get(0).y < y_min
								&& (int) (rowPoints.get(rowPoints.size() - 1).x - rowPoints.get(0).x) > t_length) {
							top_flag = false;
							break;
						}
					}
				}
				// Rows more than 2 above the first gap row are erased. For example, y_min=6 clears
				// rows 0 to 3.
				if (y_min > 2 && top_flag) {
					for (int n = 0; n < sortedPoints.size(); n++) {
						Point point = sortedPoints.get(n);
						if (point.y < (y_min - 2)) {
							dest.put((int) point.y, (int) point.x, 255);
						}
					}
				}
				if ((dest.height() - y_max) > max && down_flag) {
					System.out.println("处理下面出界");
					for (int n = 0; n < sortedPoints.size(); n++) {
						Point point = sortedPoints.get(n);
						if (point.y > (y_max + max)) {
							dest.put((int) point.y, (int) point.x, 255);
						}
					}
				}
			}
		}

		// The image is cropped to the remaining ink, which requires at least one ink pixel to be
		// left.
		dest = CardImageProcessor.cropToRect(dest, boundingBox(CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(dest), 0, new Rect(0, 0, dest.width(), dest.height()),
				dest.width(), dest.height(), 0)));

		pointList = CardImageProcessor
				.growRegionColsExactStep(imageIo.toGrayMatrix(dest), 0, new Rect(0, 0,
						dest.width(), dest.height()), dest.width(),
						dest.height(), 0);
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) (t.y - s.y);
			}
		});
		// 每行恰好分成左右两段时分别记录
		List<List<Point>> left_list = new ArrayList<>();
		List<List<Point>> right_list = new ArrayList<>();
		// Row 0 is never examined here. Only rows with more than four points and exactly one gap
		// wider than 1 px are split into a left run and a right run.
		for (int row = 1; row < dest.height() + 1; row++) {
			List<Point> listPointList = new ArrayList<>();
			for (int i = 0; i < pointList.size(); i++) {
				Point point = pointList.get(i);
				if (point.y == row) {
					listPointList.add(point);
				}
			}
			if (listPointList.size() > 4) {
				List<Point> left_matOfPoint = new ArrayList<>();
				List<Point> right_matOfPoint = new ArrayList<>();
				int count = 0;
				int count_index = 0;
				for (int i = 0; i < listPointList.size() - 1; i++) {
					if (listPointList.get(i + 1).x - listPointList.get(i).x > 1) {
						count++;
						count_index = i;
					}
				}
				if (count == 1) {
					for (int i = 0; i <= count_index; i++) {
						left_matOfPoint.add(listPointList.get(i));
					}
					for (int i = count_index + 1; i < listPointList.size(); i++) {
						right_matOfPoint.add(listPointList.get(i));
					}
					left_list.add(left_matOfPoint);
					right_list.add(right_matOfPoint);
				}
			}
		}
		List<Point> point_left_list = new ArrayList<>();
		List<Point> point_right_list = new ArrayList<>();
		// Both sides need more than three split rows. On each side, the middle pixel of every run
		// of 4 to 9 points becomes one sample of that side's stroke centerline.
		if (left_list.size() > 3 && right_list.size() > 3) {
			for (int i = 0; i < left_list.size(); i++) {
				List<Point> pointList2 = left_list.get(i);
				if (pointList2.size() > 3 && pointList2.size() < 10) {
					point_left_list.add(pointList2.get(pointList2.size() / 2));
				}
			}
			if (point_left_list.size() > 4) {
				List<Integer> index_list = new ArrayList<>();
				for (int i = 0; i < point_left_list.size() - 1; i++) {
					if (point_left_list.get(i + 1).y - point_left_list.get(i).y > 1) {
						index_list.add(i);
					}
				}
				// Short fragments of fewer than three samples, separated from the rest by a row
				// jump, are dropped. For example, samples in rows 5, 6, 7, 10, 11, 12, 13 and 14
				// have one break after index 2. Since end=2 < 3, the samples in rows 5 to 7 are
				// removed.
				if (index_list.size() > 0) {
					// 去除长度小于3的断开片段
					List<Point> listTemp = new ArrayList<>();
					int size = point_left_list.size();
					for (int j = 0; j < index_list.size(); j++) {
						if (j == 0) {
							int end = index_list.get(j);
							if (end < 3) {
								for (int k = 0; k < size; k++) {
									if (k <= end) {
										listTemp.add(point_left_list.get(k));
									}
								}
							}
						} else if (j == index_list.size() - 1) {
							if (point_left_list.size() - index_list.get(j) - 1 < 3) {
								for (int k = 0; k < size; k++) {
									if (k > index_list.get(j)) {
										listTemp.add(point_left_list.get(k));
									}
								}
							}
						} else {
							int end = index_list.get(j);
							int start = index_list.get(j - 1);
							if (end - start < 3) {
								for (int k = 0; k < size; k++) {
									if (k > start && k <= end) {
										listTemp.add(point_left_list.get(k));
									}
								}
							}
						}
					}
					for (int i = 0; i < listTemp.size(); i++) {
						Point p = listTemp.get(i);
						if (point_left_list.contains(p)) {
							point_left_list.remove(p);
						}
					}
				}
				if (point_left_list.size() > 4) {
					for (int i = 0; i < left_list.size(); i++) {
						List<Point> list = left_list.get(i);
						Point first = list.get(0);
						boolean flag = false;
						for (int j = 0; j < point_left_list.size(); j++) {
							if (first.y == point_left_list.get(j).y) {
								flag = true;
								break;
							}
						}
						if (list.size() > 3 && list.size() < 10 && flag) {
							for (int k = 0; k < list.size(); k++) {
								Point point1 = list.get(k);
								if (k != list.size() / 2) {
									dest.put((int) point1.y, (int) point1.x, 255);
								}
							}
						}
					}
				}
			} else {
				point_left_list.clear();
			}

			for (int i = 0; i < right_list.size(); i++) {
				List<Point> pointList2 = right_list.get(i);
				if (pointList2.size() > 3 && pointList2.size() < 10) {
					point_right_list.add(pointList2.get(pointList2.size() / 2));
				}
			}
			if (point_right_list.size() > 4) {
				List<Integer> index_list = new ArrayList<>();
				for (int i = 0; i < point_right_list.size() - 1; i++) {
					if (point_right_list.get(i + 1).y - point_right_list.get(i).y != 1) {
						index_list.add(i);
					}
				}
				if (index_list.size() > 0) {
					List<Point> listTemp = new ArrayList<>();
					int size = point_right_list.size();
					for (int j = 0; j < index_list.size(); j++) {
						if (j == 0) {
							int end = index_list.get(j);
							if (end < 3) {
								for (int k = 0; k < size; k++) {
									if (k <= end) {
										listTemp.add(point_right_list.get(k));
									}
								}
							}
						} else if (j == index_list.size() - 1) {
							if (point_right_list.size() - index_list.get(j) - 1 < 3) {
								for (int k = 0; k < size; k++) {
									if (k > index_list.get(j)) {
										listTemp.add(point_right_list.get(k));
									}
								}
							}
						} else {
							int end = index_list.get(j);
							int start = index_list.get(j - 1);
							if (end - start < 3) {
								for (int k = 0; k < size; k++) {
									if (k > start && k <= end) {
										listTemp.add(point_right_list.get(k));
									}
								}
							}
						}
					}
					for (int i = 0; i < listTemp.size(); i++) {
						Point p = listTemp.get(i);
						if (point_right_list.contains(p)) {
							point_right_list.remove(p);
						}
					}
				}
				if (point_right_list.size() > 4) {
					for (int i = 0; i < right_list.size(); i++) {
						List<Point> list = right_list.get(i);
						Point first = list.get(0);
						boolean flag = false;
						for (int j = 0; j < point_right_list.size(); j++) {
							if (first.y == point_right_list.get(j).y) {
								flag = true;
								break;
							}
						}
						if (list.size() > 3 && list.size() < 10 && flag) {
							for (int k = 0; k < list.size(); k++) {
								Point point1 = list.get(k);
								if (k != list.size() / 2) {
									dest.put((int) point1.y, (int) point1.x, 255);
								}
							}
						}
					}
				}
			} else {
				point_right_list.clear();
			}

			// Each sample gets its left and right neighbors painted black. Two more pixels are
			// painted according to where the next sample lies. For example, at (10,5) with the
			// next sample at (11,6), the extra pixels are (9,6) and (11,4), so the redrawn stroke
			// is about 3 px wide and follows the centerline.
			for (int i = 0; i < point_left_list.size(); i++) {
				Point point1 = point_left_list.get(i);
				Point point2 = new Point(point1.x - 1, point1.y);
				Point point3 = new Point(point1.x + 1, point1.y);
				dest.put((int) point2.y, (int) point2.x, 0);
				dest.put((int) point3.y, (int) point3.x, 0);
				if (i != (point_left_list.size() - 1)) {
					Point point4 = point_left_list.get(i + 1);
					Point point5;
					Point point6;
					if (point4.x - point1.x > 0) {
						point5 = new Point(point1.x - 1, point1.y + 1);
						point6 = new Point(point1.x + 1, point1.y - 1);
					} else if (point4.x - point1.x < 0) {
						point5 = new Point(point1.x - 1, point1.y - 1);
						point6 = new Point(point1.x + 1, point1.y + 1);
					} else {
						point5 = new Point(point1.x, point1.y + 1);
						point6 = new Point(point1.x, point1.y - 1);
					}
					dest.put((int) point5.y, (int) point5.x, 0);
					dest.put((int) point6.y, (int) point6.x, 0);
				}
			}

			for (int i = 0; i < point_right_list.size(); i++) {
				Point point1 = point_right_list.get(i);
				Point point2 = new Point(point1.x - 1, point1.y);
				Point point3 = new Point(point1.x + 1, point1.y);
				dest.put((int) point2.y, (int) point2.x, 0);
				dest.put((int) point3.y, (int) point3.x, 0);
				if (i != (point_right_list.size() - 1)) {
					Point point4 = point_right_list.get(i + 1);
					Point point5;
					Point point6;
					if (point4.x - point1.x > 0) {
						point5 = new Point(point1.x - 1, point1.y + 1);
						point6 = new Point(point1.x + 1, point1.y - 1);
					} else if (point4.x - point1.x < 0) {
						point5 = new Point(point1.x - 1, point1.y - 1);
						point6 = new Point(point1.x + 1, point1.y + 1);
					} else {
						point5 = new Point(point1.x, point1.y + 1);
						point6 = new Point(point1.x, point1.y - 1);
					}
					dest.put((int) point5.y, (int) point5.x, 0);
					dest.put((int) point6.y, (int) point6.x, 0);
				}
			}
		}
		return dest;
	}

	/**
	 * Returns the smallest rectangle that covers both. For example, (0,0,10,10) and (5,5,10,10)
	 * give (0,0,15,15).
	 */
	private static Rect unionRect(Rect r1, Rect r2) {
		int x_min = (r1.x > r2.x ? r2.x : r1.x);
		int y_min = (r1.y > r2.y ? r2.y : r1.y);
		int x_max = (r1.x + r1.width > r2.x + r2.width ? r1.x + r1.width : r2.x
				+ r2.width);
		int y_max = (r1.y + r1.height > r2.y + r2.height ? r1.y + r1.height
				: r2.y + r2.height);
		Point p1 = new Point(x_min, y_min);
		Point p2 = new Point(x_max, y_max);
		Rect rect = new Rect(p1, p2);
		return rect;
	}

	/**
	 * Decides crops that are too small or too solid to read. These are under 9 rows, under 10x10,
	 * or more than 65% ink; a 12x8 crop qualifies by height. With three slots, index 1 gets a
	 * drawn 28x28 ring (radius 8) if slot 0 holds a matched blob, and every other index gets null.
	 * With any other slot count, index 0 or 1 gets null. Otherwise src is returned unchanged,
	 * meaning "not decided".
	 */
	private static Mat fallbackDigitImage(Mat src, int index, List<Rect> rectList) {
		int[][] matri = imageIo.toGrayMatrix(src);
		double area = src.width() * src.height();
		Rect rect = new Rect(0, 0, src.width(), src.height());
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(
				matri, 0, rect, src.width(), src.height(), 0);
		if (src.height() < 9 || (src.width() < 10 && src.height() < 10)
				|| pointList.size() / area > 0.65) {
			if (rectList.size() == 3) {
				if (index == 2) {
					return null;
				} else if (index == 1) {
					if (rectList.get(0) == null) {
						return null;
					}
					Size size_temp = new Size(28, 28);
					Mat mat = new Mat(size_temp, src.type());
					for (int h = 0; h < 28; h++) {
						for (int w = 0; w < 28; w++) {
							mat.put(h, w, 255);
						}
					}
					Imgproc.circle(mat, new Point(28 / 2, 28 / 2), 8,
							new Scalar(0, 0, 0), 2);
					return mat;
				} else if (index == 0) {
					return null;
				}
			} else {
				if (index == 1) {
					return null;
				} else if (index == 0) {
					return null;
				}
			}
		}
		return src;
	}

	/**
	 * Calls drawStrokeDigit only if the gap run is not made mostly of wide gaps. With more than
	 * nine gap rows, fewer than 90% of them may be wider than 4 px. For example, 10 gaps with 9
	 * wider than 4 give exactly 0.9, and the result is null. It returns the drawn image or null.
	 */
	private static Mat tryCropRegion(Mat src, int height, int width,
			List<Point> pointList, boolean flag, List<Integer> gapWidths,
			int topRow, int bottomRow) {
		if (gapWidths.size() > 9) {
			double count_q = 0;
			for (int i = 0; i < gapWidths.size(); i++) {
				if (gapWidths.get(i) > 4) {
					count_q = count_q + 1;
				}
			}
			if ((count_q / gapWidths.size()) < 0.9) {
				Mat temp_mat = drawStrokeDigit(src, height, width, pointList,
						topRow, bottomRow, flag);
				if (temp_mat != null) {
					return temp_mat;
				}
			}
		} else {
			Mat temp_mat = drawStrokeDigit(src, height, width, pointList,
					topRow, bottomRow, flag);
			if (temp_mat != null) {
				return temp_mat;
			}
		}
		return null;
	}

	/**
	 * Fills in missing cell boxes from one or two found boxes, using the box's x position to
	 * decide which slot it is. Added boxes take mark.width and mark.height and the found box's y.
	 * There is 12 px of extra spacing only before the last cell. The input list is returned as it
	 * is when its size already equals mark.total; any other case gets a new list.
	 */
	private static List<Rect> alignRectsToMark(List<Rect> listRect, Mark mark) {
		List<Rect> listReturn = new ArrayList<>();
		if (mark.total == listRect.size()) {
			return listRect;
		}
		if (mark.total == 2) {
			if (listRect.size() == 1) {
				Rect rect = listRect.get(0);
				// With two cells and the box at x < 26, it is taken as the first cell. For a width
				// of 40, the second box is placed at x + 40 + 12. A box between x=26 and x=50 fits
				// neither rule and yields an empty list.
				if (rect.x < 26) {
					listReturn.add(rect);
					listReturn.add(new Rect(rect.x + mark.width + 12, rect.y,
							mark.width, mark.height));
				} else if (rect.x > 50) {
					listReturn.add(new Rect(rect.x - mark.width - 12, rect.y,
							mark.width, mark.height));
					listReturn.add(rect);
				}
			}
		} else if (mark.total == 3) {
			if (listRect.size() == 1) {
				Rect rect = listRect.get(0);
				// With three cells, one box is placed as follows: below 26 it is the first cell,
				// from 26 to 59 the middle, and above 85 the last. From 60 to 85 the list is
				// empty.
				if (rect.x < 26) {
					listReturn.add(rect);
					listReturn.add(new Rect(rect.x + mark.width, rect.y,
							mark.width, mark.height));
					listReturn.add(new Rect(rect.x + mark.width * 2 + 12, rect.y,
							mark.width, mark.height));
				} else if (rect.x < 60) {
					listReturn.add(new Rect(rect.x - mark.width, rect.y,
							mark.width, mark.height));
					listReturn.add(rect);
					listReturn.add(new Rect(rect.x + mark.width + 12, rect.y,
							mark.width, mark.height));
				} else if (rect.x > 85) {
					listReturn.add(new Rect(rect.x - mark.width * 2 - 12, rect.y,
							mark.width, mark.height));
					listReturn.add(new Rect(rect.x - mark.width - 12, rect.y,
							mark.width, mark.height));
					listReturn.add(rect);
				}
			} else if (listRect.size() == 2) {
				Rect r1 = listRect.get(0);
				Rect r2 = listRect.get(1);
				// With two boxes, the first box lying right of x=26 means the first cell is
				// missing. Otherwise, the second box starting before x=87 means the last cell is
				// missing. Otherwise the middle cell is missing.
				if (r1.x > 26) {
					listReturn.add(new Rect(r1.x - mark.width, r1.y,
							mark.width, mark.height));
					listReturn.add(r1);
					listReturn.add(r2);
				} else if (r2.x < 87) {
					listReturn.add(r1);
					listReturn.add(r2);
					listReturn.add(new Rect(r2.x + mark.width + 12, r2.y,
							mark.width, mark.height));
				} else {
					listReturn.add(r1);
					listReturn.add(new Rect(r1.x + mark.width, r1.y,
							mark.width, mark.height));
					listReturn.add(r2);
				}
			}
		}
		return listReturn;
	}

	/**
	 * Looks for a run of rows where the digit splits into two pieces. If a single stroke lies
	 * beyond that run, the digit is replaced by a fixed template through tryCropRegion. Only the
	 * widest gap of each row is tracked. The lists gapRows, gapWidths, list_point_left and
	 * list_point_right each gain one entry for every row with a gap, so their indexes line up.
	 */
	private static Mat splitTouchingDigits(Mat src) {
		int[][] matri = imageIo.toGrayMatrix(src);
		int height = src.height();
		int width = src.width();
		// This uses growRegionColsExact, unlike the ExactStep variant used elsewhere in this class.
		List<Point> pointList = CardImageProcessor.growRegionColsExact(matri, 0,
				new Rect(0, 0, src.width(), height), src.width(), height);
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) (t.y - s.y);
			}
		});
		List<Integer> gapWidths = new ArrayList<>();
		List<Integer> gapRows = new ArrayList<>();
		List<Integer> row_list = new ArrayList<>();
		List<Point> list_point_left = new ArrayList<>();
		List<Point> list_point_right = new ArrayList<>();
		boolean flag = true;
		for (int row = 0; row < height; row++) {
			List<Point> pointList2 = new ArrayList<>();
			for (int i = 0; i < pointList.size(); i++) {
				Point point = pointList.get(i);
				if (point.y == row) {
					pointList2.add(point);
				}
			}
			row_list.add(pointList2.size());
			int d_max_temp = 0;
			int d_max_index = 0;
			boolean flag_1 = true;
			for (int i = 0; i < pointList2.size() - 1; i++) {
				int d_1 = (int) (pointList2.get(i + 1).x - pointList2.get(i).x);
				// Any row with 12 or more points blocks the whole split, because flag stays false.
				if (pointList2.size() >= 12) {
					flag = false;
					break;
				}
				if (d_1 > 1) {
					if (flag_1) {
						gapRows.add(row);
						flag_1 = false;
					}
					if (d_1 > d_max_temp) {
						d_max_temp = d_1;
						d_max_index = i;
					}
				}
			}
			if (d_max_temp > 1) {
				list_point_left.add(pointList2.get(d_max_index));
				d_max_index++;
				list_point_right.add(pointList2.get(d_max_index));
				gapWidths.add(d_max_temp);
			}
		}
		int size = gapWidths.size();
		int upperCount = 0;
		int lowerCount = 0;
		for (int i = 0; i < gapRows.size(); i++) {
			if (gapRows.get(i) < height / 2) {
				upperCount++;
			} else {
				lowerCount++;
			}
		}
		// The split is anchored at the top when most gap rows lie in the upper half, and at the
		// bottom otherwise.
		boolean fromTop = upperCount > lowerCount;
		// The number of gap rows must be between 2 and 40% of the height. For a height of 30, that
		// is up to 12 gap rows.
		if (flag && size <= height * 0.4 && size >= 2) {
			// 找出最长的连续间隙行段
			List<Integer> breaks = new ArrayList<>();
			for (int i = 0; i < gapRows.size() - 1; i++) {
				if (gapRows.get(i + 1) - gapRows.get(i) != 1) {
					breaks.add(i + 1);
				}
			}
			int length;
			int start;
			// With two or more breaks, the longest run between two consecutive breaks is chosen;
			// the runs before the first break and after the last one are not compared.
			if (breaks.size() > 1) {
				length = 0;
				start = 0;
				for (int i = 0; i < breaks.size() - 1; i++) {
					if (breaks.get(i + 1) - breaks.get(i) > length) {
						length = breaks.get(i + 1) - breaks.get(i);
						start = breaks.get(i);
					}
				}
			} else if (breaks.size() == 1) {
				// With one break, the longer side wins, and a tie goes by fromTop. For example,
				// gap rows 3, 4, 5, 14 and 15 break at index 3, and with fromTop rows 3 to 5 are
				// kept.
				int first = breaks.get(0);
				if (gapRows.size() - first > first) {
					start = first;
					length = gapRows.size() - first;
				} else if (!fromTop) {
					start = first;
					length = gapRows.size() - first;
				} else {
					length = first;
					start = 0;
				}
			} else {
				length = gapRows.size();
				start = 0;
			}
			int end = length + start;
			List<Integer> runRows = gapRows.subList(start, end);
			List<Integer> runWidths = gapWidths.subList(start, end);
			List<Point> runLeft = list_point_left.subList(start, end);
			List<Point> runRight = list_point_right.subList(start, end);
			int breakIndex;
			// Walks the run from the anchored end. The walk stops at the first pair of adjacent
			// gap rows whose gaps do not overlap sideways, and breakIndex marks that pair. If
			// every pair overlaps, the labeled break never happens and breakIndex is set to 0.
			check: {
				if (fromTop) {
					for (breakIndex = 0; breakIndex < runLeft.size() - 1; breakIndex++) {
						Point left = runLeft.get(breakIndex);
						Point nextLeft = runLeft.get(breakIndex + 1);
						Point right = runRight.get(breakIndex);
						Point nextRight = runRight.get(breakIndex + 1);
						if (nextLeft.x >= right.x || nextRight.x <= left.x) {
							break check;
						}
					}
				} else {
					for (breakIndex = runLeft.size() - 1; breakIndex > 0; breakIndex--) {
						Point left = runLeft.get(breakIndex);
						Point nextLeft = runLeft.get(breakIndex - 1);
						Point right = runRight.get(breakIndex);
						Point nextRight = runRight.get(breakIndex - 1);
						if (nextLeft.x >= right.x || nextRight.x <= left.x) {
							break check;
						}
					}
				}
				breakIndex = 0;
			}
			if (fromTop) {
				if (breakIndex != 0) {
					runRows = runRows.subList(0, breakIndex);
					runWidths = runWidths.subList(0, breakIndex);
				}
			} else if (breakIndex != 0) {
				runRows = runRows.subList(breakIndex, runRows.size());
				runWidths = runWidths.subList(breakIndex, runWidths.size());
			}
			int firstRow = runRows.get(0);
			int lastRow = runRows.get(runRows.size() - 1);
			if (lastRow == firstRow) {
				return src;
			}
			int half = height / 2;
			// The run must sit in one half of the digit, with 4 rows of slack around the middle.
			// For a height of 30 (half 15), a run from row 5 to row 18 qualifies.
			if (firstRow < half && lastRow <= half + 4 || firstRow >= half - 4 && lastRow > half) {
				int above = firstRow - 1;
				if (above >= 0) {
					int below = lastRow + 1;
					if (below < row_list.size() - 1) {
						int countAbove = row_list.get(above);
						int countBelow = row_list.get(below);
						int firstGap = runWidths.get(0);
						int lastGap = runWidths.get(runWidths.size() - 1);
						// The rows just above and below the run must each hold more pixels than
						// the adjacent gap is wide, plus 2. This means the gap is closed off on
						// both sides.
						if (countAbove > firstGap + 2 && countBelow > lastGap + 2) {
							Mat mat = tryCropRegion(src, height, width, pointList, fromTop,
									runWidths, firstRow, lastRow);
							if (mat != null) {
								return mat;
							}
						}
					}
				}
			}
		}
		return src;
	}

	/**
	 * Puts each matched blob into its cell slot. The result has count entries, or fewer when a
	 * blob fits no rule. A blob's center is ((2x + w) / 2, (2y + h) / 2) in integer math, so x=30,
	 * w=20 gives 40. With cell boxes, the slot is the cell containing the center. Without them,
	 * fixed x thresholds are used. When the blob count equals count, the blobs are returned as
	 * they are, in the order mergeRectCandidates produced.
	 */
	private static List<Rect> assignRectsToSlots(List<Rect> outRect, int count,
			List<Rect> manual_rect) {
		// The constructor argument only sets capacity. The list starts empty, so a case that adds
		// nothing returns an empty list.
		List<Rect> markList = new ArrayList<>(count);
		if (manual_rect.size() > 0) {
			if (count == 2) {
				if (count == outRect.size()) {
					return outRect;
				} else {
					if (outRect.size() == 1) {
						Rect rect = outRect.get(0);
						int center_x = (2 * rect.x + rect.width) / 2;
						int center_y = (2 * rect.y + rect.height) / 2;
						Rect rect_0 = manual_rect.get(0);
						Rect rect_1 = manual_rect.get(1);
						Point ppoint = new Point(center_x, center_y);
						if (rect_0.contains(ppoint)) {
							markList.add(rect);
							markList.add(null);
						} else if (rect_1.contains(ppoint)) {
							markList.add(null);
							markList.add(rect);
						}
					} else {
						System.out.println("没有检测到数字或检测到的过多...");
						markList.add(null);
						markList.add(null);
					}
				}
			} else if (count == 3) {
				Rect rect_0 = manual_rect.get(0);
				Rect rect_1 = manual_rect.get(1);
				Rect rect_2 = manual_rect.get(2);
				if (count == outRect.size()) {
					return outRect;
				} else if (outRect.size() == 1) {
					Rect rect = outRect.get(0);
					int center_x = (2 * rect.x + rect.width) / 2;
					int center_y = (2 * rect.y + rect.height) / 2;
					Point ppoint = new Point(center_x, center_y);
					if (rect_0.contains(ppoint)) {
						markList.add(rect);
						markList.add(null);
						markList.add(null);
					} else if (rect_1.contains(ppoint)) {
						markList.add(null);
						markList.add(rect);
						markList.add(null);
					} else if (rect_2.contains(ppoint)) {
						markList.add(null);
						markList.add(null);
						markList.add(rect);
					}
				} else if (outRect.size() == 2) {
					Rect first = outRect.get(0);
					int center_1_x = (2 * first.x + first.width) / 2;
					int center_1_y = (2 * first.y + first.height) / 2;

					Rect second = outRect.get(1);
					int center_2_x = (2 * second.x + second.width) / 2;
					int center_2_y = (2 * second.y + second.height) / 2;
					// With two blobs and three cells, the second blob outside cell 2 means slots 0
					// and 1. Otherwise, the first blob outside cell 0 means slots 1 and 2.
					// Otherwise the middle slot is empty.
					if (!rect_2.contains(new Point(center_2_x, center_2_y))) {
						markList.add(first);
						markList.add(second);
						markList.add(null);
					} else if (!rect_0.contains(new Point(center_1_x,
							center_1_y))) {
						markList.add(null);
						markList.add(first);
						markList.add(second);
					} else {
						markList.add(first);
						markList.add(null);
						markList.add(second);
					}
				} else {
					System.out.println("没有检测到数字或检测到的过多...");
					markList.add(null);
					markList.add(null);
					markList.add(null);
				}
			}
		} else {
			if (count == 2) {
				if (count == outRect.size()) {
					return outRect;
				} else {
					if (outRect.size() == 1) {
						Rect rect = outRect.get(0);
						int center_x = (2 * rect.x + rect.width) / 2;
						// Without cell boxes, a center below 60 is the first slot and a center
						// from 66 to 109 is the second. A center from 60 to 65, or 110 and up,
						// matches nothing and leaves the list empty.
						if (center_x < 60) {
							markList.add(rect);
							markList.add(null);
						} else if (center_x < 110 && center_x > 65) {
							markList.add(null);
							markList.add(rect);
						}
					} else {
						System.out.println("没有检测到数字或检测到的过多...");
						markList.add(null);
						markList.add(null);
					}
				}
			} else if (count == 3) {
				if (count == outRect.size()) {
					return outRect;
				} else {
					if (outRect.size() == 1) {
						Rect rect = outRect.get(0);
						int center_x = (2 * rect.x + rect.width) / 2;
						if (center_x < 50) {
							markList.add(rect);
							markList.add(null);
							markList.add(null);
						} else if (center_x < 90 && center_x > 55) {
							markList.add(null);
							markList.add(rect);
							markList.add(null);
						} else if (center_x > 100) {
							markList.add(null);
							markList.add(null);
							markList.add(rect);
						}
					} else if (outRect.size() == 2) {
						Rect rect_1 = outRect.get(0);
						int center_1_x = (2 * rect_1.x + rect_1.width) / 2;

						Rect rect_2 = outRect.get(1);
						int center_2_x = (2 * rect_2.x + rect_2.width) / 2;
						// With two blobs and three slots, the thresholds pick slots 0 and 1, 1 and
						// 2, or 0 and 2. A first center of exactly 50 matches none of them.
						if (center_1_x < 50 && center_2_x < 90) {
							markList.add(rect_1);
							markList.add(rect_2);
							markList.add(null);
						} else if (center_1_x > 50 && center_1_x < 90) {
							markList.add(null);
							markList.add(rect_1);
							markList.add(rect_2);
						} else if (center_1_x < 50 && center_2_x > 100) {
							markList.add(rect_1);
							markList.add(null);
							markList.add(rect_2);
						}
					} else {
						System.out.println("没有检测到数字或检测到的过多...");
						markList.add(null);
						markList.add(null);
						markList.add(null);
					}
				}
			}
		}
		return markList;
	}

	/**
	 * Checks the middle of the crop for a solid, gap-rich block rather than a thin stroke. If the
	 * block is not solid, src is returned unchanged, meaning "not decided". If it is, the slot
	 * rule gives either a drawn 28x28 ring (for index 1 of three slots when slot 0 has a matched
	 * blob) or null.
	 */
	private static Mat extractInnerDigit(Mat src, int index, List<Rect> rectList) {
		// The inner window leaves out 19% of the width and 15% of the height on each side. For a
		// 30x40 crop, that gives a Rect from (5,6) to (25,34).
		int width = (int) (src.width() * 0.19);
		int height = (int) (src.height() * 0.15);
		Point p1 = new Point(width, height);
		Point p2 = new Point(src.width() - width, src.height() - height);
		Mat mat1 = CardImageProcessor.cropToRect(src, new Rect(p1, p2));
		List<Point> pointList1 = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(mat1), 0,
				new Rect(0, 0, mat1.width(), mat1.height()), mat1.width(),
				mat1.height(), 0);
		List<Point> pointOut = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0,
				new Rect(0, 0, src.width(), src.height()), src.width(),
				src.height(), 0);
		Collections.sort(pointList1, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) (t.y - s.y);
			}
		});
		Collections.sort(pointOut, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) (t.y - s.y);
			}
		});

		// 统计短的连续横段行数
		int count = 0;
		for (int row = 0; row < mat1.height(); row++) {
			List<Point> list = new ArrayList<>();
			for (int i = 0; i < pointList1.size(); i++) {
				Point point = pointList1.get(i);
				if (row == point.y) {
					list.add(point);
				}
			}
			if (list.size() > 0) {
				double d = list.get(list.size() - 1).x - list.get(0).x;
				// A row counts when its ink forms one unbroken run less than 5 px long. If such
				// rows make up more than 28% of the inner height, the center looks like a thin
				// stroke and nothing is decided.
				if (d < 5 && d == list.size() - 1) {
					count++;
				}
			}
		}
		if (count > mat1.height() * 0.28) {
			return src;
		}
		List<Integer> gapRows = new ArrayList<>();
		int count_temp = 0;
		for (int row = 0; row < src.height(); row++) {
			List<Point> list = new ArrayList<>();
			for (int i = 0; i < pointList1.size(); i++) {
				Point point = pointList1.get(i);
				if (row == point.y) {
					list.add(point);
				}
			}
			if (list.size() > 0) {
				int gaps = 0;
				// A second or later gap in the same row adds to count_temp, and so does each later
				// jump of more than one row between gap rows. Gap rows are read from the inner
				// points, even though the loop runs over the full height.
				for (int i = 0; i < list.size() - 1; i++) {
					if (list.get(i + 1).x - list.get(i).x > 1) {
						gaps++;
						gapRows.add((int) list.get(i + 1).y);
						if (gaps > 1) {
							count_temp++;
						}
					}
				}
			}
		}
		for (int i = 0; i < gapRows.size() - 1; i++) {
			if (gapRows.get(i + 1) - gapRows.get(i) > 1) {
				count_temp++;
			}
		}
		double count_ = mat1.width() * mat1.height();
		double count_b = pointList1.size() / count_;
		// The crop goes on only if the inner fill is at least 0.7, or at least 0.6 with more than
		// one counted gap. For example, a fill of 0.65 with count_temp of 1 returns src.
		if (!(count_b >= 0.7) && (!(count_b >= 0.6) || count_temp <= 1)) {
			return src;
		}
		if (rectList.size() == 3) {
			if (index == 2) {
				return null;
			} else if (index == 1) {
				if (rectList.get(0) == null) {
					return null;
				}
				Size size_temp = new Size(28, 28);
				Mat mat = new Mat(size_temp, src.type());
				for (int h = 0; h < 28; h++) {
					for (int w = 0; w < 28; w++) {
						mat.put(h, w, 255);
					}
				}
				Imgproc.circle(mat, new Point(28 / 2, 28 / 2), 8, new Scalar(0,
						0, 0), 2);
				return mat;
			} else if (index == 0) {
				return null;
			}
		} else if (index == 1) {
			return null;
		}
		return null;
	}

	/**
	 * Tests whether the ink forms one roughly straight stroke. The tests check per-row width,
	 * gaps, row-to-row overlap, how much ink lies on the top-to-bottom line (at least percentage),
	 * how well each half follows the line to a middle point (at least 0.5), and whether there is a
	 * sharp bend right and then back left. With flag set, crops shorter than 10 rows fail at once.
	 * One point or none counts as a stroke.
	 */
	public static boolean isSingleStroke(Mat src, double width, double height,
			boolean flag, double percentage) {
		if (flag && height < 10) {
			return false;
		}
		int w = (int) width;
		int h = (int) height;
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, w, h), w, h, 0);
		if (pointList.size() <= 1) {
			return true;
		}
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				return (int) arg0.y - (int) arg1.y;
			}
		});
		List<Point> listRowMat = new ArrayList<>();
		List<Point> listLastMat = new ArrayList<>();
		int count = 0;
		int count1 = 0;
		for (int i = 0; i < height; i++) {
			List<Point> listPointList = new ArrayList<>();
			for (int j = 0; j < pointList.size(); j++) {
				Point point = pointList.get(j);
				if (point.y == i) {
					listPointList.add(point);
				}
			}
			if (listPointList.size() > 0) {
				listRowMat.add(listPointList.get(0));
				listLastMat.add(listPointList.get(listPointList.size() - 1));
			}
			// A row with more than 7 points is too thick for a single stroke.
			if (listPointList.size() > 7) {
				return false;
			}
			// In rows 0 to 4, a row of five or more points is only counted, and two such rows fail
			// the test. Below row 4, a gap wider than 2 px fails at once, and more than one 2 px
			// gap fails overall.
			if (listPointList.size() >= 5 && i <= 4) {
				count1++;
			} else {
				for (int j = 0; j < listPointList.size() - 1; j++) {
					double d_temp = listPointList.get(j + 1).x
							- listPointList.get(j).x;
					if (d_temp > 2) {
						return false;
					}
					if (d_temp > 1) {
						count++;
					}
				}
			}
		}
		if (count > 1) {
			return false;
		}
		if (count1 >= 2) {
			return false;
		}
		for (int i = 0; i < listRowMat.size() - 1; i++) {
			Point p11 = listRowMat.get(i);
			Point p2 = listRowMat.get(i + 1);
			Point p3 = listLastMat.get(i);
			Point p4 = listLastMat.get(i + 1);
			// Each row's run must touch the next row's run within 1 px. For example, a run at x 5
			// to 7 followed by a run at x 9 to 10 gives 9 - 7 = 2 and fails.
			if (!(p4.x - p11.x >= -1) || !(p2.x - p3.x <= 1)) {
				return false;
			}
		}
		double y_min = pointList.get(0).y;
		double y_max = pointList.get(pointList.size() - 1).y;
		int y_middle = (int) ((y_max + y_min) / 2);
		List<Point> listYMinMat = new ArrayList<>();
		List<Point> listYMaxMat = new ArrayList<>();
		List<Point> listYMiddleMat = new ArrayList<>();
		for (int i = 0; i < pointList.size(); i++) {
			Point p = pointList.get(i);
			if (p.y == y_min) {
				listYMinMat.add(p);
			} else if (p.y == y_max) {
				listYMaxMat.add(p);
			} else if (p.y == y_middle) {
				listYMiddleMat.add(p);
			}
		}
		// A middle row with exactly one point fails here; a middle row with no points fails later,
		// after the line coverage check.
		if (listYMinMat.size() == 0 || listYMaxMat.size() == 0
				|| listYMiddleMat.size() == 1) {
			return false;
		}
		Point yMin = listYMinMat.get(0);
		Point yMax = listYMaxMat.get(0);
		// 首尾连线的覆盖率
		Mat lineMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				lineMat.put(r, c, 255);
			}
		}
		// The line joins the first points of the top and bottom rows and is 2 px thick. The share
		// of ink pixels lying on it must reach percentage.
		Imgproc.line(lineMat, yMin, yMax, new Scalar(0, 0, 0), 2);
		List<Point> linePoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(lineMat), 0, new Rect(0, 0, w, h), w, h, 0);
		double lowerCount = 0;
		double onLine = 0;
		for (int i = 0; i < pointList.size(); i++) {
			if (linePoints.contains(pointList.get(i))) {
				onLine += 1;
			}
		}
		if (onLine / pointList.size() < percentage) {
			return false;
		}
		if (listYMiddleMat.size() == 0) {
			return false;
		}
		// For a middle row of n points, the chosen one is at index (n + 1) / 2 if that is less
		// than n, and otherwise at n - 1. So n=2 picks index 1, n=3 picks index 2 and n=4 picks
		// index 2.
		Point yMiddle = listYMiddleMat.get((listYMiddleMat.size() + 1) / 2 < listYMiddleMat.size()
				? (listYMiddleMat.size() + 1) / 2 : listYMiddleMat.size() - 1);
		// 上半段连线
		Mat upperMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				upperMat.put(r, c, 255);
			}
		}
		Imgproc.line(upperMat, yMin, yMiddle, new Scalar(0, 0, 0), 2);
		List<Point> upperLine = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(upperMat), 0, new Rect(0, 0, w, h), w, h, 0);
		int halfHeight = h / 2;
		List<Point> upperPoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, w, halfHeight), w, halfHeight, 0);
		double upperCount = 0;
		for (int i = 0; i < upperLine.size(); i++) {
			if (upperPoints.contains(upperLine.get(i))) {
				upperCount += 1;
			}
		}
		// The ratio divides the line pixels that hit ink by the ink pixels in the top half. If the
		// top half has no ink, the double division gives NaN or infinity, which does not count as
		// below 0.5, so that case passes.
		if (upperCount / upperPoints.size() < 0.5) {
			return false;
		}
		// 下半段连线
		Mat lowerMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				lowerMat.put(r, c, 255);
			}
		}
		Imgproc.line(lowerMat, yMiddle, yMax, new Scalar(0, 0, 0), 2);
		List<Point> lowerLine = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(lowerMat), 0, new Rect(0, 0, w, h), w, h, 0);
		List<Point> lowerPoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, (int) (height / 2.0), w, h), w, halfHeight, 0);
		for (int i = 0; i < lowerLine.size(); i++) {
			if (lowerPoints.contains(lowerLine.get(i))) {
				lowerCount += 1;
			}
		}
		if (lowerCount / lowerPoints.size() < 0.5) {
			return false;
		}
		double x = yMiddle.x;
		double d1 = x - yMin.x;
		double d2 = yMax.x - x;
		// It fails only when the middle lies more than 3 px right of the top, the bottom lies more
		// than 3 px left of the middle, and that leftward step is more than half the first shift.
		// For example, top x=5, middle x=10 and bottom x=4 give d1=5 and d2=-6, and 6 > 2.5, so
		// the result is false.
		return !(d1 > 3) || !(d2 < -3) || !(Math.abs(d2) > d1 / 2.0);
	}

	/**
	 * Runs the same tests as isSingleStroke, but with fixed, stricter thresholds: at least 60% of
	 * the ink on the top-to-bottom line and at least 65% for each half.
	 */
	public static boolean isSingleStrokeStrict(Mat src, double width,
			double height, boolean flag) {
		if (flag && height < 10) {
			return false;
		}
		int w = (int) width;
		int h = (int) height;
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, w, h), w, h, 0);
		if (pointList.size() <= 1) {
			return true;
		}
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				return (int) arg0.y - (int) arg1.y;
			}
		});
		List<Point> listRowMat = new ArrayList<>();
		List<Point> listLastMat = new ArrayList<>();
		int count = 0;
		int count1 = 0;
		for (int i = 0; i < height; i++) {
			List<Point> listPointList = new ArrayList<>();
			for (int j = 0; j < pointList.size(); j++) {
				Point point = pointList.get(j);
				if (point.y == i) {
					listPointList.add(point);
				}
			}
			if (listPointList.size() > 0) {
				listRowMat.add(listPointList.get(0));
				listLastMat.add(listPointList.get(listPointList.size() - 1));
			}
			// 线条过粗
			if (listPointList.size() > 7) {
				return false;
			}
			if (listPointList.size() >= 5 && i <= 4) {
				count1++;
			} else {
				for (int j = 0; j < listPointList.size() - 1; j++) {
					double d_temp = listPointList.get(j + 1).x
							- listPointList.get(j).x;
					if (d_temp > 2) {
						return false;
					}
					if (d_temp > 1) {
						count++;
					}
				}
			}
		}
		if (count > 1) {
			return false;
		}
		if (count1 >= 2) {
			return false;
		}
		for (int i = 0; i < listRowMat.size() - 1; i++) {
			Point p11 = listRowMat.get(i);
			Point p2 = listRowMat.get(i + 1);
			Point p3 = listLastMat.get(i);
			Point p4 = listLastMat.get(i + 1);
			if (!(p4.x - p11.x >= -1) || !(p2.x - p3.x <= 1)) {
				return false;
			}
		}
		double y_min = pointList.get(0).y;
		double y_max = pointList.get(pointList.size() - 1).y;
		int y_middle = (int) ((y_max + y_min) / 2);
		List<Point> listYMinMat = new ArrayList<>();
		List<Point> listYMaxMat = new ArrayList<>();
		List<Point> listYMiddleMat = new ArrayList<>();
		for (int i = 0; i < pointList.size(); i++) {
			Point p = pointList.get(i);
			if (p.y == y_min) {
				listYMinMat.add(p);
			} else if (p.y == y_max) {
				listYMaxMat.add(p);
			} else if (p.y == y_middle) {
				listYMiddleMat.add(p);
			}
		}
		if (listYMinMat.size() == 0 || listYMaxMat.size() == 0
				|| listYMiddleMat.size() == 1) {
			return false;
		}
		Point yMin = listYMinMat.get(0);
		Point yMax = listYMaxMat.get(0);
		// 首尾连线的覆盖率
		Mat lineMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				lineMat.put(r, c, 255);
			}
		}
		Imgproc.line(lineMat, yMin, yMax, new Scalar(0, 0, 0), 2);
		List<Point> linePoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(lineMat), 0, new Rect(0, 0, w, h), w, h, 0);
		double lowerCount = 0;
		double onLine = 0;
		for (int i = 0; i < pointList.size(); i++) {
			if (linePoints.contains(pointList.get(i))) {
				onLine += 1;
			}
		}
		if (onLine / pointList.size() < 0.6) {
			return false;
		}
		if (listYMiddleMat.size() == 0) {
			return false;
		}
		Point yMiddle = listYMiddleMat.get((listYMiddleMat.size() + 1) / 2 < listYMiddleMat.size()
				? (listYMiddleMat.size() + 1) / 2 : listYMiddleMat.size() - 1);
		// 上半段连线
		Mat upperMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				upperMat.put(r, c, 255);
			}
		}
		Imgproc.line(upperMat, yMin, yMiddle, new Scalar(0, 0, 0), 2);
		List<Point> upperLine = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(upperMat), 0, new Rect(0, 0, w, h), w, h, 0);
		int halfHeight = h / 2;
		List<Point> upperPoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, w, halfHeight), w, halfHeight, 0);
		double upperCount = 0;
		for (int i = 0; i < upperLine.size(); i++) {
			if (upperPoints.contains(upperLine.get(i))) {
				upperCount += 1;
			}
		}
		if (upperCount / upperPoints.size() < 0.65) {
			return false;
		}
		// 下半段连线
		Mat lowerMat = new Mat(new Size(width, height), src.type());
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				lowerMat.put(r, c, 255);
			}
		}
		Imgproc.line(lowerMat, yMiddle, yMax, new Scalar(0, 0, 0), 2);
		List<Point> lowerLine = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(lowerMat), 0, new Rect(0, 0, w, h), w, h, 0);
		List<Point> lowerPoints = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, (int) (height / 2.0), w, h), w, halfHeight, 0);
		for (int i = 0; i < lowerLine.size(); i++) {
			if (lowerPoints.contains(lowerLine.get(i))) {
				lowerCount += 1;
			}
		}
		if (lowerCount / lowerPoints.size() < 0.65) {
			return false;
		}
		double x = yMiddle.x;
		double d1 = x - yMin.x;
		double d2 = yMax.x - x;
		return !(d1 > 3) || !(d2 < -3) || !(Math.abs(d2) > d1 / 2.0);
	}

	/**
	 * Erases small contours around the main body of a padded copy of src and returns that cleaned
	 * copy. The second largest contour by area is taken as the main body, and the largest is
	 * skipped. Smaller contours are erased when they sit above the body, to its upper right, or
	 * form thin lines above rect. Contours that are tall, wide, or mostly inside the body's box
	 * are kept.
	 */
	private static Mat removeNoiseContours(Rect rect, Mat src, int side) {
		boolean isSingleStroke = isSingleStroke(src, src.width(), src.height(),
				true, 0.4);
		Mat dest = src.clone();
		// 边缘填充为白色
		Core.copyMakeBorder(dest, dest, 2, 2, 2, 2, Core.BORDER_CONSTANT,
				new Scalar(255, 255, 255));
		if (dest.channels() != 1) {
			Imgproc.cvtColor(dest, dest, Imgproc.COLOR_BGR2GRAY);
		}
		Mat dest2 = dest.clone();
		List<MatOfPoint> point = new ArrayList<MatOfPoint>();
		Mat mat = new Mat();
		Imgproc.findContours(dest.clone(), point, mat, Imgproc.RETR_LIST,
				Imgproc.CHAIN_APPROX_SIMPLE);
		Rect mainRect = null;
		int area;
		if (point.size() > 1) {
			Collections.sort(point, new Comparator<MatOfPoint>() {
				@Override
				public int compare(MatOfPoint o1, MatOfPoint o2) {
					return (int) (Imgproc.contourArea(o1) - Imgproc
							.contourArea(o2));
				}
			});
			MatOfPoint matOfPoint = point.get(point.size() - 2);
			area = (int) Imgproc.contourArea(matOfPoint);
			mainRect = Imgproc.boundingRect(matOfPoint);
		} else {
			area = 0;
		}
		for (int j = 0; j < point.size(); j++) {
			MatOfPoint matOfPoint3 = point.get(j);
			// Without a main body, every contour under 30 px of area is erased.
			if (area == 0) {
				area = 30;
			}
			if (Imgproc.contourArea(matOfPoint3) < area) {
				if (mainRect == null) {
					Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					continue;
				}
				Rect rect1 = Imgproc.boundingRect(matOfPoint3);
				// 位于主体上方
				if ((rect1.y + rect1.height) < mainRect.y) {
					if ((rect1.y + rect1.height) < (mainRect.y - 3)) {
						Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					} else if (rect1.width <= 5 || rect1.height <= 3) {
						Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					}
					continue;
				}
				// 主体右上方的笔画
				if ((rect1.x > mainRect.x) && rect1.x > ((side / 2) - 2)
						&& (rect1.y < mainRect.y + mainRect.height / 2)) {
					// Larger pieces at the upper right are erased only when the whole crop reads
					// as a single stroke. Small ones there are always erased.
					if (rect1.width > 5 && rect1.height > 3) {
						if (isSingleStroke) {
							Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
						}
					} else {
						Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					}
					continue;
				}
				// 矩形边线残留
				if (rect1.y < rect.y && rect1.width > 2 && rect1.height == 1) {
					Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					continue;
				}
				// mainRect is widened in place each time a contour reaches this point, so its band
				// grows by 8 px per such contour.
				mainRect.y = mainRect.y - 4;
				mainRect.height = mainRect.height + 8;
				Point point_temp = new Point(rect1.x + rect1.width / 2, rect1.y
						+ rect1.height / 2);
				if (rect1.height > 15 && rect.contains(point_temp)) {
					continue;
				}
				if (rect1.x > 8 && rect1.x <= (src.width() - 3)
						&& rect1.height > 10) {
					continue;
				}
				if ((point_temp.y > 8)
						&& (point_temp.y <= (src.height() - 3))
						&& rect1.width > 10) {
					continue;
				}
				if ((mainRect.x + mainRect.width > rect1.x)
						&& ((rect1.x + rect1.width) > mainRect.x)
						&& (mainRect.y + mainRect.height > rect1.y)
						&& ((rect1.y + rect1.height) > mainRect.y)) {
					// An overlapping piece is erased when less than 60% of its own bounding box
					// lies inside the main body's box.
					if ((Math.min(mainRect.x + mainRect.width, rect1.x + rect1.width)
							- Math.max(mainRect.x, rect1.x))
							* (Math.min(mainRect.y + mainRect.height, rect1.y + rect1.height)
							- Math.max(mainRect.y, rect1.y)) / rect1.area() < 0.6) {
						Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
					}
					continue;
				}
				Imgproc.drawContours(dest2, point, j, new Scalar(255), -1);
			}
		}
		return dest2;
	}

	/**
	 * Removes cell frame remnants from a crop. Full-width lines in rows 44 to 49 and in the top
	 * 21% are erased pixel by pixel, except where a stroke crosses them. Near-full-height columns
	 * at the outer 12.5% are also erased. The result is then passed through trimHorizontalEdges,
	 * trimEdgeColumns and clearHorizontalBands, in that order.
	 */
	private static Mat cleanDigitEdges(Mat mat) {
		Mat dest = mat.clone();
		int height = mat.rows();
		int width = mat.cols();
		List<Point> matOfPointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(dest), 0,
				new Rect(0, 0, dest.width(), dest.height()), dest.width(),
				dest.height(), 0);
		// 处理底部
		{
			List<List<Point>> listRowMatOfPointList = new ArrayList<>();
			for (int i = 44; i < 50; i++) {
				List<Point> listPointList = new ArrayList<>();
				for (int j = 0; j < matOfPointList.size(); j++) {
					Point p = matOfPointList.get(j);
					if (p.y == i) {
						listPointList.add(p);
					}
				}
				// A row counts as part of a frame line when more than 70% of its width is ink.
				if (listPointList.size() > dest.width() * 0.7) {
					listRowMatOfPointList.add(listPointList);
				}
			}
			for (int i = 0; i < listRowMatOfPointList.size(); i++) {
				List<Point> listMatOfPointList = listRowMatOfPointList.get(i);
				for (int j = 0; j < listMatOfPointList.size(); j++) {
					Point p = listMatOfPointList.get(j);
					// Assuming the stored rows are consecutive, p1 is the pixel just above the
					// band and p2 the pixel just below it. For example, band rows 46 and 47 give
					// p1=(x,45) and p2=(x,48) for a point at (x,47). A pixel is kept when the ink
					// continues beyond the band, up from p1 or down from p2, or from the
					// side-shifted p3 or p4.
					Point p1 = new Point(p.x, p.y - i - 1);
					Point p2 = new Point(p.x, p.y - i
							+ listRowMatOfPointList.size());
					Point p3 = new Point(p1.x + 1, p1.y);
					Point p4 = new Point(p2.x - 1, p2.y);
					boolean flag = false;
					int count1 = 0;
					if (matOfPointList.contains(p1)) {
						if (matOfPointList.contains(new Point(p1.x, p1.y - 1))
								|| matOfPointList.contains(new Point(p1.x + 1, p1.y - 1))
								|| matOfPointList.contains(new Point(p1.x - 1, p1.y - 1))) {
							flag = true;
						}
					} else if (matOfPointList.contains(p2)) {
						if (matOfPointList.contains(new Point(p2.x, p2.y + 1))
								|| matOfPointList.contains(new Point(p2.x + 1, p2.y + 1))
								|| matOfPointList.contains(new Point(p2.x - 1, p2.y + 1))) {
							flag = true;
						}
					}
					if (!flag) {
						if (matOfPointList.contains(p3)) {
							if (matOfPointList.contains(new Point(p3.x, p3.y - 1))
									|| matOfPointList.contains(new Point(p3.x + 1, p3.y - 1))
									|| matOfPointList.contains(new Point(p3.x - 1, p3.y - 1))) {
								count1++;
							}
						} else if (matOfPointList.contains(p4)) {
							if (matOfPointList.contains(new Point(p4.x, p4.y + 1))
									|| matOfPointList.contains(new Point(p4.x + 1, p4.y + 1))
									|| matOfPointList.contains(new Point(p4.x - 1, p4.y + 1))) {
								count1++;
							}
						}
					}
					if (!flag && count1 == 0) {
						dest.put((int) p.y, (int) p.x, 255);
					}
				}
			}
		}

		// 处理顶部
		{
			List<List<Point>> listRowMatOfPointList = new ArrayList<>();
			// For a 52-row crop, the top band covers rows 3 to 10 (up to 10.92).
			for (int i = 3; i <= height * 0.21; i++) {
				List<Point> listPointList = new ArrayList<>();
				for (int j = 0; j < matOfPointList.size(); j++) {
					Point p = matOfPointList.get(j);
					if (p.y == i) {
						listPointList.add(p);
					}
				}
				if (listPointList.size() > dest.width() * 0.7) {
					listRowMatOfPointList.add(listPointList);
				}
			}
			for (int i = 0; i < listRowMatOfPointList.size(); i++) {
				List<Point> listMatOfPointList = listRowMatOfPointList.get(i);
				for (int j = 0; j < listMatOfPointList.size(); j++) {
					Point p = listMatOfPointList.get(j);
					Point p1 = new Point(p.x, p.y - i - 1);
					Point p2 = new Point(p.x, p.y - i
							+ listRowMatOfPointList.size());
					Point p3 = new Point(p1.x + 1, p1.y);
					Point p4 = new Point(p2.x - 1, p2.y);
					boolean flag = false;
					int count1 = 0;
					if (matOfPointList.contains(p1)) {
						if (matOfPointList.contains(new Point(p1.x, p1.y - 1))
								|| matOfPointList.contains(new Point(p1.x + 1, p1.y - 1))
								|| matOfPointList.contains(new Point(p1.x - 1, p1.y - 1))) {
							flag = true;
						}
					} else if (matOfPointList.contains(p2)) {
						if (matOfPointList.contains(new Point(p2.x, p2.y + 1))
								|| matOfPointList.contains(new Point(p2.x + 1, p2.y + 1))
								|| matOfPointList.contains(new Point(p2.x - 1, p2.y + 1))) {
							flag = true;
						}
					}
					if (!flag) {
						if (matOfPointList.contains(p3)) {
							if (matOfPointList.contains(new Point(p3.x, p3.y - 1))
									|| matOfPointList.contains(new Point(p3.x + 1, p3.y - 1))
									|| matOfPointList.contains(new Point(p3.x - 1, p3.y - 1))) {
								count1++;
							}
						} else if (matOfPointList.contains(p4)) {
							if (matOfPointList.contains(new Point(p4.x, p4.y + 1))
									|| matOfPointList.contains(new Point(p4.x + 1, p4.y + 1))
									|| matOfPointList.contains(new Point(p4.x - 1, p4.y + 1))) {
								count1++;
							}
						}
					}
					if (!flag && count1 == 0) {
						dest.put((int) p.y, (int) p.x, 255);
					}
				}
			}
		}

		// 处理左右两侧的竖线
		for (int i = 0; i < width; i++) {
			// For a width of 40, these are columns 0 to 5 and 35 to 39. A column is erased when
			// more than 65% of its height is ink.
			if (i <= (width * 0.125) || i >= (width * 0.875)) {
				List<Point> listPointList = new ArrayList<>();
				for (int j = 0; j < matOfPointList.size(); j++) {
					Point p = matOfPointList.get(j);
					if (p.x == i) {
						listPointList.add(p);
					}
				}
				if (listPointList.size() > dest.height() * 0.65) {
					for (int j = 0; j < listPointList.size(); j++) {
						Point p = listPointList.get(j);
						dest.put((int) p.y, (int) p.x, 255);
					}
				}
			}
		}
		// The point list is rebuilt after the erasures above. Both trims then use this same list,
		// so pixels erased by the row trim still count as neighbors in the column trim.
		int[][] matri = imageIo.toGrayMatrix(dest);
		matOfPointList = CardImageProcessor.growRegionColsExactStep(matri,
				0, new Rect(0, 0, dest.width(), dest.height()), dest.width(),
				dest.height(), 0);
		Collections.sort(matOfPointList, new Comparator<Point>() {
			@Override
			public int compare(Point point, Point point2) {
				return (int) (point.y - point2.y);
			}
		});
		return clearHorizontalBands(trimEdgeColumns(
				trimHorizontalEdges(dest, height, matri, matOfPointList), matri,
				matOfPointList, width));
	}

	/**
	 * Works like cleanDigitEdges with looser rules. Any row in the top or bottom 21% with more
	 * than half its width inked is erased whole, and so is any column in the outer 12.5% with more
	 * than half its height inked. The crop then goes through the same two neighbor trims, without
	 * clearHorizontalBands.
	 */
	private static Mat cleanBorderRows(Rect rect, Mat mat, Size size) {
		Mat dest = mat.clone();
		int height = mat.rows();
		int width = mat.cols();
		List<Point> matOfPointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(dest), 0,
				new Rect(0, 0, dest.width(), dest.height()), dest.width(),
				dest.height(), 0);
		// 处理上下边缘的横线
		for (int i = 0; i < height; i++) {
			if (i > (height * 0.21) && i < (height * 0.79)) {
				continue;
			}
			List<Point> listPointList = new ArrayList<>();
			for (int j = 0; j < matOfPointList.size(); j++) {
				Point p = matOfPointList.get(j);
				if (p.y == i) {
					listPointList.add(p);
				}
			}
			if (listPointList.size() > dest.width() * 0.5) {
				for (int j = 0; j < listPointList.size(); j++) {
					Point p = listPointList.get(j);
					dest.put((int) p.y, (int) p.x, 255);
				}
			}
		}
		// 处理左右边缘的竖线
		for (int i = 0; i < width; i++) {
			if (i > (width * 0.125) && i < (width * 0.875)) {
				continue;
			}
			List<Point> listPointList = new ArrayList<>();
			for (int j = 0; j < matOfPointList.size(); j++) {
				Point p = matOfPointList.get(j);
				if (p.x == i) {
					listPointList.add(p);
				}
			}
			if (listPointList.size() > dest.height() * 0.5) {
				for (int j = 0; j < listPointList.size(); j++) {
					Point p = listPointList.get(j);
					dest.put((int) p.y, (int) p.x, 255);
				}
			}
		}
		int[][] matri = imageIo.toGrayMatrix(dest);
		matOfPointList = CardImageProcessor.growRegionColsExactStep(matri, 0,
				new Rect(0, 0, dest.width(), dest.height()), dest.width(),
				dest.height(), 0);
		Collections.sort(matOfPointList, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				return (int) (arg0.y - arg1.y);
			}
		});
		return trimEdgeColumns(trimHorizontalEdges(dest, height, matri, matOfPointList),
				matri, matOfPointList, width);
	}

	/**
	 * Returns a new Mat. Rows 0 to 4, the bottom 8 rows, columns 0 to 3 and the right 6 columns
	 * are white; the rest is copied from the input. The input itself is converted to one channel
	 * in place.
	 */
	private static Mat whiteOutBorder(Mat binary) {
		if (binary.channels() != 1) {
			Imgproc.cvtColor(binary, binary, Imgproc.COLOR_BGR2GRAY, 1);
		}
		Mat temp = binary.clone();
		Mat dest = new Mat(binary.size(), binary.type());
		int height = dest.rows();
		int width = dest.cols();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (row <= 4 || row >= (height - 8)) {
					dest.put(row, col, 255);
				} else if (col >= (width - 6) || col <= 3) {
					dest.put(row, col, 255);
				} else {
					dest.put(row, col, temp.get(row, col).clone());
				}
			}
		}
		return dest;
	}

	/**
	 * Erases ink strips separated from the digit by empty rows. A strip ending at row 9 or higher
	 * up, followed by at least one empty row, is erased as a top remnant. A strip starting at row
	 * 45 or lower, after at least three empty rows, is erased as a bottom remnant. For example,
	 * ink in rows 2 to 4, empty rows 5 to 7 and ink from row 8 clears rows up to 4.
	 */
	private static Mat clearHorizontalBands(Mat mat2) {
		int[][] matri = imageIo.toGrayMatrix(mat2);
		List<Point> listMat = CardImageProcessor.growRegionColsExactStep(matri, 0,
				new Rect(0, 0, mat2.width(), mat2.height()), mat2.width(),
				mat2.height(), 0);
		Collections.sort(listMat, new Comparator<Point>() {
			@Override
			public int compare(Point arg0, Point arg1) {
				return (int) (arg0.y - arg1.y);
			}
		});
		int j = 0;
		for (int i = 0; i < mat2.height(); i++) {
			List<Point> listRowPoint = new ArrayList<>();
			for (int p = 0; p < listMat.size(); p++) {
				Point point = listMat.get(p);
				if (point.y == i) {
					listRowPoint.add(point);
				}
			}
			if (listRowPoint.size() > 0) {
				int d = i - j;
				// j == 0 means no earlier ink row has been seen, or the last one was row 0, so no
				// split is judged. Decisions use listMat from before any erasing, so erased points
				// still count later in the loop.
				if (d >= 2 && j != 0) {
					if (j <= 9) { // 处理顶部
						for (int q = 0; q < listMat.size(); q++) {
							Point mPoint = listMat.get(q);
							if (mPoint.y <= j) {
								mat2.put((int) mPoint.y, (int) mPoint.x, 255);
							}
						}
					} else if (d > 3 && i >= 45) { // 处理底部
						for (int q = 0; q < listMat.size(); q++) {
							Point mPoint = listMat.get(q);
							if (mPoint.y >= i) {
								mat2.put((int) mPoint.y, (int) mPoint.x, 255);
							}
						}
					}
				}
				j = i;
			}
		}
		return mat2;
	}

	/**
	 * Checks whether one half of a tall digit is a plain single stroke and, if so, cuts that half
	 * down and disables repairThinDigit. Crops that have no gaps, or fewer than five rows spanning
	 * more than 6 px, come back unchanged.
	 */
	private static Mat cropDigitHalf(Mat src) {
		Mat result = src;
		double width = src.width();
		double height = src.height();
		// A thin, tall crop whose part below row 7 is a strict single stroke keeps only its top
		// 1.7 x width rows. For example, a width of 14 keeps 23 rows.
		if (height >= 30 && width <= 20 && width > 9) {
			Mat temp1 = CardImageProcessor.cropToRect(src,
					new Rect(new Point(0, 7), new Size(width, height)));
			List<Point> listMat = CardImageProcessor.growRegionColsExactStep(
					imageIo.toGrayMatrix(temp1), 0, new Rect(0, 0, temp1.width(), temp1.height()),
					temp1.width(), temp1.height(), 0);
			temp1 = CardImageProcessor.cropToRect(temp1, boundingBox(listMat));
			if (isSingleStrokeStrict(temp1, temp1.width(), temp1.height(), false)) {
				repairEnabled = false;
				return CardImageProcessor.cropToRect(src,
						new Rect(new Point(0, 0), new Size(width, 1.7 * width)));
			}
		}
		int height_ = (int) height;
		int width_ = (int) width;
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, width_, height_), width_, height_, 0);
		Collections.sort(pointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) t.y - (int) s.y;
			}
		});
		List<Integer> dList = new ArrayList<>();
		int count3 = 0;
		for (int i = 0; i < height; i++) {
			List<Point> listPointList1 = new ArrayList<>();
			for (int j = 0; j < pointList.size(); j++) {
				Point point1 = pointList.get(j);
				if (point1.y == i) {
					listPointList1.add(point1);
				}
			}
			if (listPointList1.size() > 0) {
				dList.add((int) (listPointList1.get(listPointList1.size() - 1).x
						- listPointList1.get(0).x));
			}
			for (int j = 0; j < listPointList1.size() - 1; j++) {
				if (listPointList1.get(j + 1).x - listPointList1.get(j).x != 1) {
					count3++;
				}
			}
		}
		if (count3 == 0) {
			return src;
		}
		int count_t = 0;
		for (int i = 0; i < dList.size(); i++) {
			if (dList.get(i) > 6) {
				count_t = count_t + 1;
			}
		}
		if (count_t < 5) {
			return src;
		}
		// 下半部分为单笔画时去除下部
		Rect rect = width > 22
				? new Rect(new Point(0, height / 2 - 3), new Size(width, height))
				: new Rect(new Point(0, height / 2 + 1), new Size(width, height));
		Mat mat1 = CardImageProcessor.cropToRect(src, rect);
		mat1 = CardImageProcessor.cropToRect(mat1, boundingBox(CardImageProcessor
				.growRegionColsExactStep(imageIo.toGrayMatrix(mat1), 0, new Rect(0, 0,
						mat1.width(), mat1.height()), mat1.width(),
						mat1.height(), 0)));
		if (isSingleStroke(mat1, mat1.width(), mat1.height(), false, 0.4)) {
			repairEnabled = false;
			return clearRows(src, 2);
		}
		// 上半部分为单笔画时去除上部
		rect = width > 22
				? new Rect(new Point(0, 0), new Size(width, height / 2 + 4))
				: new Rect(new Point(0, 0), new Size(width, height / 2 + 2));
		Mat temp1 = CardImageProcessor.cropToRect(src, rect);
		temp1 = CardImageProcessor.cropToRect(temp1, boundingBox(CardImageProcessor
				.growRegionColsExactStep(imageIo.toGrayMatrix(temp1), 0, new Rect(0, 0,
						temp1.width(), temp1.height()), temp1.width(),
						temp1.height(), 0)));
		if (isSingleStroke(temp1, temp1.width(), temp1.height(), false, 0.4)) {
			repairEnabled = false;
			result = clearRows(src, 1);
		}
		return result;
	}

	/**
	 * Erases stray contours from a 2 px padded copy and crops the result back to the original
	 * size. src itself is padded and converted in place, so the caller's Mat grows by 4 px in each
	 * direction. The second largest contour is the main body. If that body lies entirely in the
	 * top third or below two thirds, it is erased. Smaller contours under side area are erased
	 * unless they connect to nearby ink.
	 */
	public static Mat filterContours(Mat src, double side) {
		int width_ = src.width();
		int height_ = src.height();
		// 边缘填充为白色
		Core.copyMakeBorder(src, src, 2, 2, 2, 2, Core.BORDER_CONSTANT,
				new Scalar(255, 255, 255));
		if (src.channels() != 1) {
			Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
		}
		Mat matKey = src.clone();
		List<MatOfPoint> listMatOfPoint = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(src.clone(), listMatOfPoint, hierarchy,
				Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		int mainIndex;
		Rect rect1 = null;
		// With one contour or none there is no main body, rect1 stays null, and nothing is erased.
		if (listMatOfPoint.size() > 1) {
			Collections.sort(listMatOfPoint, new Comparator<MatOfPoint>() {
				@Override
				public int compare(MatOfPoint o1, MatOfPoint o2) {
					return (int) (Imgproc.contourArea(o1) - Imgproc
							.contourArea(o2));
				}
			});
			MatOfPoint matOfPoint = listMatOfPoint
					.get(listMatOfPoint.size() - 2);
			mainIndex = listMatOfPoint.size() - 2;
			rect1 = Imgproc.boundingRect(matOfPoint);
		} else {
			mainIndex = -1;
		}
		boolean flag = false;
		if (rect1 != null) {
			Mat temp_mat = CardImageProcessor.cropToRect(src, rect1);
			flag = isSingleStroke(temp_mat, temp_mat.width(), temp_mat.height(), true, 0.2);
		}
		for (int j = 0; j < listMatOfPoint.size(); j++) {
			MatOfPoint matOfPoint = listMatOfPoint.get(j);
			if (j == mainIndex) {
				if (rect1 != null) {
					if (rect1.y + rect1.height < src.height() / 3 + 2) {
						Imgproc.drawContours(matKey, listMatOfPoint, j,
								new Scalar(255), -1);
					} else if (rect1.y > src.height() / 3 * 2 + 2) {
						Imgproc.drawContours(matKey, listMatOfPoint, j,
								new Scalar(255), -1);
					}
				}
			} else if (Imgproc.contourArea(matOfPoint) < side && rect1 != null) {
				Rect rect = Imgproc.boundingRect(matOfPoint);
				// When the main body is a single stroke, every small contour is erased.
				if (flag) {
					Imgproc.drawContours(matKey, listMatOfPoint, j,
							new Scalar(255), -1);
				} else if (rect.x > rect1.x && rect.x > src.width() / 2
						&& rect.y < src.height() / 2
						&& Imgproc.contourArea(matOfPoint) > 6) {
					List<Point> pointList = CardImageProcessor
							.growRegionColsExactStep(imageIo.toGrayMatrix(matKey), 0, new Rect(0,
									0, src.width(), src.height()),
									src.width(), src.height(), 0);
					List<Point> rectListTemp = new ArrayList<>();
					for (int p = 0; p < pointList.size(); p++) {
						Point point = pointList.get(p);
						if (rect.contains(point)) {
							rectListTemp.add(point);
						}
					}
					if (rectListTemp.size() > 4) {
						Collections.sort(rectListTemp, new Comparator<Point>() {
							@Override
							public int compare(Point t, Point s) {
								return (int) (t.x - s.x);
							}
						});
						double x_temp = rectListTemp.get(0).x;
						int sig = 0;
						for (int p1 = 0; p1 < rectListTemp.size(); p1++) {
							if (rectListTemp.get(p1).x == x_temp) {
								sig++;
							}
						}
						double y_temp = rectListTemp.get(sig / 2).y;
						Point p1 = new Point(x_temp, y_temp);
						int whileth = (int) (rectListTemp
								.get(rectListTemp.size() - 1).x - x_temp + 5);
						Rect rect2 = new Rect((int) p1.x - 4, (int) p1.y, whileth, 6);
						List<Point> rectListTemp2 = new ArrayList<>();
						for (int p = 0; p < pointList.size(); p++) {
							Point point = pointList.get(p);
							if (rect2.contains(point)
									&& !rectListTemp.contains(point)) {
								rectListTemp2.add(point);
							}
						}
						if (rectListTemp2.size() < 3) {
							Imgproc.drawContours(matKey, listMatOfPoint, j,
									new Scalar(255), -1);
						}
					} else {
						Imgproc.drawContours(matKey, listMatOfPoint, j,
								new Scalar(255), -1);
					}
				} else if (rect.width > 7 && rect.height > 2
						&& Imgproc.contourArea(matOfPoint) > 8) {
					List<Point> pointList = CardImageProcessor
							.growRegionColsExactStep(imageIo.toGrayMatrix(matKey), 0, new Rect(0,
									0, src.width(), src.height()),
									src.width(), src.height(), 0);
					List<Point> rectListTemp = new ArrayList<>();
					List<Point> rectListTemp2 = new ArrayList<>();
					List<Point> rectListTemp3 = new ArrayList<>();
					Rect rect2 = new Rect(rect.x - 3, rect.y - 4,
							rect.width + 6, rect.height + 8);
					for (int p = 0; p < pointList.size(); p++) {
						Point point = pointList.get(p);
						if (rect.contains(point)) {
							rectListTemp.add(point);
						}
						if (rect1.contains(point)) {
							rectListTemp2.add(point);
						}
						if (rect2.contains(point)) {
							rectListTemp3.add(point);
						}
					}
					int sig = 0;
					for (int p = 0; p < rectListTemp3.size(); p++) {
						Point point3 = rectListTemp3.get(p);
						if (rectListTemp2.contains(point3)
								&& !rectListTemp.contains(point3)) {
							sig++;
						}
					}
					if (sig < 3) {
						Imgproc.drawContours(matKey, listMatOfPoint, j,
								new Scalar(255), -1);
					}
				} else {
					Imgproc.drawContours(matKey, listMatOfPoint, j,
							new Scalar(255), -1);
				}
			}
		}
		return CardImageProcessor.cropToRect(matKey, new Rect(2, 2, width_, height_));
	}

	/**
	 * Returns a new Mat with rows 0 to 9, the last 10 rows, columns 0 to 2 and the right 2 columns
	 * painted white. This frame is wider than the one whiteOutBorder uses, because the cell box
	 * was widened by 6 px above and below before this crop.
	 */
	private static Mat whiteOutFrame(Mat mat) {
		if (mat.channels() != 1) {
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
		}
		Mat temp = mat.clone();
		Mat dest = new Mat(mat.size(), mat.type());
		int width = mat.width();
		int height = mat.height();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (row <= 9 || row >= (height - 9)) {
					dest.put(row, col, 255);
				} else if (col >= (width - 2) || col <= 2) {
					dest.put(row, col, 255);
				} else {
					dest.put(row, col, temp.get(row, col).clone());
				}
			}
		}
		return dest;
	}

	/**
	 * Detects a digit whose left gap edges run in a near-straight line from the upper half into
	 * the lower half. Such a digit is replaced with a radius-9 circle cropped to its ink, and
	 * splitEnabled is cleared. Otherwise src is returned.
	 */
	private static Mat repairThinDigit(Mat src) {
		Mat result = src;
		int width = src.width();
		int height = src.height();
		List<Point> matOfPointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0, new Rect(0, 0, width, height), width, height, 0);
		Collections.sort(matOfPointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) (t.y - s.y);
			}
		});
		List<Integer> listSize = new ArrayList<>();
		List<Point> List_left = new ArrayList<>();
		List<Integer> gapRows = new ArrayList<>();
		List<Integer> gapWidths = new ArrayList<>();
		int count = 0;
		for (int i = 0; i < height; i++) {
			List<Point> pointList = new ArrayList<>();
			for (int j = 0; j < matOfPointList.size(); j++) {
				Point p = matOfPointList.get(j);
				if (p.y == i) {
					pointList.add(p);
				}
			}
			if (pointList.size() != 0) {
				listSize.add(pointList.size());
			}
			// Only the first gap of each row is recorded: its left edge, its row and its width.
			for (int j = 0; j < pointList.size() - 1; j++) {
				if (pointList.get(j + 1).x - pointList.get(j).x > 1) {
					count++;
					List_left.add(pointList.get(j));
					gapRows.add(i);
					gapWidths.add((int) (pointList.get(j + 1).x - pointList.get(j).x));
					break;
				}
			}
		}
		// Between 5 and 17 gap rows are needed. A row with more than 11 pixels returns the digit
		// unchanged.
		if (count > 4 && count < 18) {
			int firstRow = gapRows.get(0);
			int count2 = 0;
			for (int i = 0; i < listSize.size(); i++) {
				int data = listSize.get(i);
				if (data < 4) {
					count2++;
				} else if (data > 11 && (i > firstRow || i < height - 5)) {
					return src;
				}
			}
			boolean flag;
			// The row before the first gap row must be wider than the first gap plus 2. The fourth
			// gap's left edge must also lie left of the first left edge plus the gap width.
			// listSize counts only rows that have ink.
			if (count2 < 5 && firstRow != 0) {
				int size_above = listSize.get(firstRow - 1);
				int firstGap = gapWidths.get(0);
				int size_max = (int) (List_left.get(0).x + firstGap);
				double d1 = List_left.get(3).x;
				flag = size_above > firstGap + 2 && d1 < size_max;
			} else {
				flag = false;
			}
			if (flag) {
				int lastRow = gapRows.get(gapRows.size() - 1);
				if (lastRow < height / 2) {
					return src;
				}
				if (firstRow > height / 2) {
					return src;
				}
				Mat src_color = src.clone();
				Imgproc.cvtColor(src_color, src_color, Imgproc.COLOR_GRAY2BGRA, 3);
				Point p1 = List_left.get(0);
				Point p2 = List_left.get(List_left.size() - 1);
				Mat temp_mat = new Mat(new Size(width, height), src.type());
				for (int h = 0; h < height; h++) {
					for (int w = 0; w < width; w++) {
						temp_mat.put(h, w, 255);
					}
				}
				// A 3 px line is drawn from the first to the last left gap edge. Then the code
				// counts how many left edges fall on it.
				Imgproc.line(temp_mat, p1, p2, new Scalar(0, 0, 0), 3);
				Imgproc.line(src_color, p1, p2, new Scalar(0, 255, 0), 1);
				List<Point> matOfPointList_2 = CardImageProcessor
						.growRegionColsExactStep(imageIo.toGrayMatrix(temp_mat), 0,
								new Rect(0, 0, width, height), width, height, 0);
				int temp_count_3 = 0;
				for (int i = 0; i < List_left.size(); i++) {
					if (matOfPointList_2.contains(List_left.get(i))) {
						temp_count_3++;
					}
				}
				// 间隙点基本落在首尾连线上时，替换为圆圈
				if ((double) temp_count_3 / List_left.size() > 0.8) {
					// A jump of more than 3 rows between gap rows keeps the original digit.
					for (int i = 0; i < gapRows.size() - 1; i++) {
						if (gapRows.get(i + 1) - gapRows.get(i) > 3) {
							flag = false;
							break;
						}
					}
					if (flag) {
						Mat circleMat = new Mat(new Size(width, height), src.type());
						for (int h = 0; h < height; h++) {
							for (int w = 0; w < width; w++) {
								circleMat.put(h, w, 255);
							}
						}
						// The canvas is padded so that each side is about 22 px, which leaves room
						// for the radius-9 circle. For example, a width of 16 gets n=3 columns on
						// each side.
						if (width < 22) {
							int n = (22 - width) / 2;
							Core.copyMakeBorder(circleMat, circleMat, 0, 0, n, n,
									Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
						}
						if (height < 22) {
							int n = (22 - height) / 2;
							Core.copyMakeBorder(circleMat, circleMat, n, n, 0, 0,
									Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
						}
						Imgproc.circle(circleMat,
								new Point(circleMat.width() / 2, circleMat.height() / 2),
								9, new Scalar(0, 0, 0), 2);
						result = CardImageProcessor.cropToRect(circleMat,
								boundingBox(CardImageProcessor.growRegionColsExactStep(
										imageIo.toGrayMatrix(circleMat), 0,
										new Rect(0, 0, circleMat.width(), circleMat.height()),
										circleMat.width(), circleMat.height(), 0)));
						splitEnabled = false;
					}
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * If the bottom 30% is a single stroke, the last 3 rows are cut off. For a height of 40, the
	 * test covers rows from 28 down.
	 */
	private static Mat trimBottomStroke(Mat mat1) {
		double height = mat1.height();
		Mat bottom = CardImageProcessor.cropToRect(mat1,
				new Rect(0, (int) (0.7 * height), mat1.width(), (int) height));
		if (isSingleStroke(bottom, bottom.width(), bottom.height(), false, 0.2)) {
			return CardImageProcessor.cropToRect(mat1,
					new Rect(0, 0, mat1.width(), (int) (height - 3)));
		} else {
			return mat1;
		}
	}

	/**
	 * @param src
	 * @param side
	 *            1 保留底部，清除上部；2 保留顶部，清除下部
	 * @return
	 */
	private static Mat clearRows(Mat src, int side) {
		int height = src.height();
		int width = src.width();
		List<Point> matOfPointList = CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(src), 0,
				new Rect(0, 0, width, height), width, height, 0);
		Collections.sort(matOfPointList, new Comparator<Point>() {
			@Override
			public int compare(Point t, Point s) {
				return (int) t.y - (int) s.y;
			}
		});
		int h1 = 0;
		int h2 = 0;
		boolean flag = false;
		if (side == 2) {
			h1 = height / 2;
		} else if (side == 1) {
			h2 = height / 2;
			h1 = height;
		}
		int count = 0;
		int height_top = 0;
		for (int t = h2; t <= h1; t++) {
			List<Point> pointList = new ArrayList<>();
			for (int i = 0; i < matOfPointList.size(); i++) {
				if (matOfPointList.get(i).y == t) {
					pointList.add(matOfPointList.get(i));
				}
			}
			if (pointList.size() > 0) {
				// A row of 10 or more points sets flag and height_top = 2 * height - 2. This value
				// is over 35 once the height reaches 19, so for such heights the count rule below
				// yields 34.
				if (pointList.size() >= 10) {
					height_top = 2 * height - 2;
					flag = true;
					count++;
				} else if (pointList.size() >= 5) {
					count++;
				} else {
					for (int j = 0; j < pointList.size() - 1; j++) {
						if (pointList.get(j + 1).x - pointList.get(j).x > 1) {
							count++;
							break;
						}
					}
				}
			}
		}
		System.out.println("numHeight  = " + count);
		int number = 35;
		if (flag) {
			if (count >= 2 && count <= 10) {
				if (height_top > 35) {
					number = 34;
				} else {
					number = height_top;
				}
			} else if (count * 2 > 22) {
				if (count * 2 <= 36) {
					number = count * 2;
				}
			} else {
				number = 24;
			}
		} else {
			// Without a wide row, number is (count + 2) * 2, limited to 34, and values of 22 or
			// less become 24. For example, count 9 gives 22 and so 24, while count 12 gives 28.
			number = (count + 2) * 2;
			if (number > 22) {
				if (number > 34) {
					number = 34;
				}
			} else {
				number = 24;
			}
		}
		if (side == 1) {
			// side 1 keeps the last number rows and side 2 keeps the first number rows. Everything
			// else becomes white before the crop.
			int h3 = height - number;
			for (int h = 0; h < height; h++) {
				for (int w = 0; w < width; w++) {
					if (h < h3) {
						src.put(h, w, 255);
					}
				}
			}
		} else if (side == 2) {
			for (int h = 0; h < height; h++) {
				for (int w = 0; w < width; w++) {
					if (h >= number) {
						src.put(h, w, 255);
					}
				}
			}
		}
		matOfPointList = CardImageProcessor.growRegionColsExactStep(imageIo.toGrayMatrix(src), 0,
				new Rect(0, 0, width, height), width, height, 0);
		return CardImageProcessor.cropToRect(src, boundingBox(matOfPointList));
	}

	/**
	 * Filters the blob boxes against reference cells and merges boxes that share a cell. The
	 * reference cells are the segmenter's boxes, or default cells starting at (15,15) with 12 px
	 * of extra space before the last one. Boxes whose center lies in no cell, and that do not
	 * overlap one, are dropped. Boxes centered inside an earlier box are removed. A box and the
	 * next one are joined when both centers, shifted by 2 px, lie in the same cell.
	 */
	private static List<Rect> mergeRectCandidates(List<Rect> rectList2,
			List<Rect> manual_rect, Mark mark) {
		List<Rect> list1 = new ArrayList<>();
		List<Rect> temp_list;
		if (manual_rect.size() == 0) {
			temp_list = new ArrayList<>();
			if (mark.total == 2) {
				temp_list.add(new Rect(15, 15, mark.width, mark.height));
				temp_list.add(new Rect(mark.width + 15 + 12, 15, mark.width, mark.height));
			} else {
				temp_list.add(new Rect(15, 15, mark.width, mark.height));
				temp_list.add(new Rect(mark.width + 15, 15, mark.width, mark.height));
				temp_list.add(new Rect(mark.width * 2 + 15 + 12, 15, mark.width, mark.height));
			}
		} else {
			temp_list = manual_rect;
		}
		// 只保留落在格子内或与格子相交的候选矩形
		List<Rect> list2;
		if (temp_list.size() > 0) {
			list2 = new ArrayList<Rect>();
			for (int i = 0; i < rectList2.size(); i++) {
				Rect rect = rectList2.get(i);
				int center_x_r = (rect.x * 2 + rect.width) / 2;
				int center_y_r = (rect.y * 2 + rect.height) / 2;
				boolean flag = false;
				for (int t = 0; t < temp_list.size(); t++) {
					Rect r = temp_list.get(t);
					if (r.contains(new Point(center_x_r, center_y_r))) {
						if (flag) {
							continue;
						}
						list2.add(rect);
					} else {
						// A box that only overlaps a cell, without its center inside, must start
						// more than 10 px from the left and 5 px from the top. The flag check
						// ensures each box is added at most once, however many cells it touches.
						if (rect.x <= 10 || rect.y <= 5) {
							continue;
						}
						if (rect.x + rect.width <= r.x || r.x + r.width <= rect.x) {
							continue;
						}
						if (rect.y + rect.height <= r.y || r.y + r.height <= rect.y || flag) {
							continue;
						}
						list2.add(rect);
					}
					flag = true;
				}
			}
		} else {
			list2 = rectList2;
		}
		for (int i = 0; i < list2.size(); i++) {
			boolean flag = false;
			Rect rect = list2.get(i);
			for (int t = i + 1; t < list2.size(); t++) {
				Rect rect_1 = list2.get(t);
				int temp_x = (rect_1.x * 2 + rect_1.width) / 2;
				int temp_y = (rect_1.y * 2 + rect_1.height) / 2;
				if (rect.contains(new Point(temp_x, temp_y))) {
					// The contained box is taken out of the list, so the outer loop skips it.
					list2.remove(t--);
					if (flag) {
						continue;
					}
					list1.add(rect);
				} else {
					if (flag) {
						continue;
					}
					list1.add(rect);
				}
				flag = true;
			}
			if (!flag) {
				list1.add(rect);
			}
		}
		// 同一格子内的相邻矩形合并
		List<Rect> list3 = new ArrayList<>();
		List<Integer> s1 = new ArrayList<>();
		for (int i = 0; i < list1.size(); i++) {
			Rect rect1 = list1.get(i);
			Rect rect2 = null;
			int center_x_r = (rect1.x * 2 + rect1.width) / 2;
			int center_y_r = (rect1.y * 2 + rect1.height) / 2;
			int temp_x_r = 0;
			int temp_y_r = 0;
			for (int t = 0; t < temp_list.size(); t++) {
				Rect r = temp_list.get(t);
				if (i == (list1.size() - 1)) {
					if (!s1.contains(t) && r.contains(new Point(center_x_r - 2, center_y_r))) {
						list3.add(rect1);
						break;
					}
				} else {
					rect2 = list1.get(i + 1);
					temp_x_r = (rect2.x * 2 + rect2.width) / 2;
					temp_y_r = (rect2.y * 2 + rect2.height) / 2;
				}
				// For example, with cell (15,15,40,50), box (20,30,10,20) (center 25,40) and box
				// (32,28,8,25) (center 36,40) merge into (20,28,20,25). The i++ then skips the
				// second box.
				if (r.contains(new Point(center_x_r + 2, center_y_r))
						&& r.contains(new Point(temp_x_r - 2, temp_y_r + 2))) {
					int x_min = rect1.x >= rect2.x ? rect2.x : rect1.x;
					int width_max = rect1.x + rect1.width > rect2.x
							+ rect2.width ? rect1.x + rect1.width - x_min
							: rect2.x + rect2.width - x_min;
					int y_min = rect1.y >= rect2.y ? rect2.y : rect1.y;
					int height_max = rect1.y + rect1.height > rect2.y
							+ rect2.height ? rect1.y + rect1.height - y_min
							: rect2.y + rect2.height - y_min;
					list3.add(new Rect(x_min, y_min, width_max, height_max));
					s1.add(t);
					i++;
					break;
				}
				if (!s1.contains(t) && r.contains(new Point(center_x_r + 2, center_y_r))) {
					list3.add(rect1);
					s1.add(t);
					break;
				}
			}
		}
		return list3;
	}

	/**
	 * Tests the part of the digit beyond the gap run: the rows below it when fromTop, or the rows
	 * above it otherwise. If that part is a single stroke, the digit is replaced by a fixed 20x20
	 * template of a vertical line and a small circle. The line and circle positions are mirrored
	 * between the two cases. Otherwise the result is null.
	 */
	private static Mat drawStrokeDigit(Mat src, int height, int width,
			List<Point> pointList, int topRow, int bottomRow, boolean flag) {
		Mat mat0;
		if (flag) {
			mat0 = CardImageProcessor.cropToRect(src, new Rect(0, bottomRow + 3, width, height));
		} else {
			mat0 = CardImageProcessor.cropToRect(src, new Rect(0, 0, width, topRow - 3));
		}
		Mat mat1 = CardImageProcessor.cropToRect(mat0, boundingBox(CardImageProcessor.growRegionColsExactStep(
				imageIo.toGrayMatrix(mat0), 0, new Rect(0, 0, mat0.width(),
						mat0.height()), mat0.width(), mat0.height(), 0)));
		if (isSingleStroke(mat1, mat1.width(), mat1.height(), false, 0.2)) {
			Mat mat = new Mat(new Size(20, 20), mat1.type());
			for (int h = 0; h < mat.height(); h++) {
				for (int w = 0; w < mat.width(); w++) {
					mat.put(h, w, 255);
				}
			}
			if (flag) {
				Point p1 = new Point(14, 0);
				Point p2 = new Point(14, 20);
				Point p3 = new Point(10, 5);
				Imgproc.line(mat, p1, p2, new Scalar(0, 0, 0), 2);
				Imgproc.circle(mat, p3, 4, new Scalar(0, 0, 0), 2);
			} else {
				Point p1 = new Point(6, 0);
				Point p2 = new Point(6, 20);
				Point p3 = new Point(10, 15);
				Imgproc.line(mat, p1, p2, new Scalar(0, 0, 0), 2);
				Imgproc.circle(mat, p3, 4, new Scalar(0, 0, 0), 2);
			}
			return mat;
		}
		return null;
	}

	/**
	 * contours is sorted in place by the left edge of each bounding box. The returned boxes keep
	 * that left-to-right order, minus those wider than maxWidth.
	 */
	private static List<Rect> filterContourBoxes(List<MatOfPoint> contours, int maxWidth) {
		List<Rect> rects = new ArrayList<>();
		Collections.sort(contours, new Comparator<MatOfPoint>() {
			@Override
			public int compare(MatOfPoint o1, MatOfPoint o2) {
				return Imgproc.boundingRect(o1).x - Imgproc.boundingRect(o2).x;
			}
		});
		for (int i = 0; i < contours.size(); i++) {
			Rect rect = Imgproc.boundingRect(contours.get(i));
			if (rect.width <= maxWidth) {
				rects.add(rect);
			}
		}
		return rects;
	}

	public static Mat extractDigitCell(Rect rect, Mat mat, int index,
			List<Rect> rectList, Rect tempRect) {
		// filterContours pads mat in place, and contours under 70 px of area are the candidates
		// for erasing.
		Mat filtered = filterContours(mat, 70.0);
		// The search window is the central 60% of the filtered crop. For a 40x52 crop, that gives
		// Rect(Point(8,10.4), Size(24,31.2)), which the Rect constructor truncates to x=8, y=10,
		// 24x31.
		double width = filtered.width() * 0.6;
		double height = filtered.height() * 0.6;
		Size size = new Size(width, height);
		double x = filtered.width() / 2 - width / 2.0;
		double y = filtered.height() / 2 - height / 2.0;
		Rect searchRect = new Rect(new Point(x, y), size);
		int[][] matri = imageIo.toGrayMatrix(filtered.clone());
		List<Point> pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, searchRect,
				rect.width, rect.height, 2);
		// More than 30 points counts as a digit. The next tries use step 6 with slightly larger
		// limits, then step 4 with the window widened by 5 px on each side. If all three fail, the
		// cell is empty.
		if (pointList.size() > 30) {
			return normalizeDigitCell(filtered, boundingBox(pointList), index, rectList, tempRect);
		}
		pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, searchRect,
				rect.width + 2, rect.height + 2, 6);
		if (pointList.size() > 30) {
			return normalizeDigitCell(filtered, boundingBox(pointList), index, rectList, tempRect);
		}
		searchRect.width += 10;
		searchRect.x -= 5;
		pointList = CardImageProcessor.growRegionColsExactStep(matri, 0, searchRect,
				rect.width + 2, rect.height + 2, 4);
		if (pointList.size() > 30) {
			return normalizeDigitCell(filtered, boundingBox(pointList), index, rectList, tempRect);
		}
		return null;
	}

	/**
	 * Finds contours with the given area bounds and replaces the caller's contours list with
	 * simplified versions of the kept curves. The area is checked again after simplification,
	 * because approxPolyDP changes it, so the result holds only contours still within the limits.
	 * hierarchy describes the contours before filtering.
	 */
	private static List<MatOfPoint> findContourBlobs(List<MatOfPoint> contours, Mat mat,
			Mat hierarchy, int minArea, int maxArea) {
		Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_LIST,
				Imgproc.CHAIN_APPROX_SIMPLE);
		List<MatOfPoint2f> curves = CardImageProcessor.filterFloatContoursByArea(contours, minArea, maxArea);
		for (MatOfPoint2f curve : curves) {
			// Curves are simplified in place, with a 2 px tolerance, as closed polygons.
			Imgproc.approxPolyDP(curve, curve, 2.0, true);
		}
		contours.clear();
		for (MatOfPoint2f curve : curves) {
			Point[] points = curve.toArray();
			contours.add(new MatOfPoint(points));
		}
		List<MatOfPoint> result = new ArrayList<>();
		for (int i = 0; i < contours.size(); i++) {
			MatOfPoint contour = contours.get(i);
			int area = (int) Imgproc.contourArea(contour);
			if (area >= minArea && area <= maxArea) {
				result.add(contour);
			}
		}
		return result;
	}
}
