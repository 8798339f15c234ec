/*
 * Locates the four corner marks of a sheet image, starting from four hint points. detectCorners
 * turns the image into a grid indexed [x][y]. Around each hint it looks for a horizontal and a
 * vertical stroke made of cells equal to 0. The line finders collect short perpendicular runs of
 * such cells column by column or row by row, and addSegment clusters them into LineGroup objects.
 * A corner whose strokes are missing is searched for again from a neighbouring corner that was
 * found, through findVerticalCorner or findHorizontalCorner.
 */
package com.hw.hanvonpentech;

import java.util.ArrayList;
import java.util.List;

import com.hw.hanvonpentech.AnswerSheetCorrector.LineGroup;
import com.hw.hanvonpentech.AnswerSheetCorrector.Segment;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CornerDetector {
    /**
     * Only the draw helpers use this Mat; the corner search reads the grid built from the Mat
     * passed to detectCorners.
     */
    private Mat image;
	/**
	 * Every draw helper returns at once while this is false, and nothing in this class sets it to
	 * true.
	 */
	private boolean drawEnabled = false;
	
	public CornerDetector(Mat image) {
		this.image = image;
	}
	
	/**
	 * Puts a small circle on the debug image at each point of the list; a null list draws nothing.
	 */
	private void drawPointList(List<Point> lst) {
		if(lst == null) {
			return;
		}
		if(drawEnabled == false)
			return;
		for(int i = 0; i <lst.size(); i++) {
			Point pt = lst.get(i);
			Imgproc.circle(image, pt, 1, new Scalar(0, 255, 0), 2);
		}
	}
	
	/**
	 * Draws a single debug circle; the line finders call it for the first end of each segment they
	 * return.
	 */
	private void drawPoint(Point pt) {
		if(drawEnabled == false)
			return;
		Imgproc.circle(image, pt, 1, new Scalar(255, 0, 0),2);
	}
	
	private void drawPointArray(Point[] corner) {
		if(corner == null) {
			return;
		}
		if(drawEnabled == false)
			return;
		for(int i = 0; i < corner.length; i++) {
			Imgproc.circle(image, corner[i], 1, new Scalar(255, 255, 0), 2);
		}
	}
	
	/**
	 * Walks a list of row runs that form a vertical stroke and returns the first run where a
	 * perpendicular stroke also starts, giving the corner point just outside it, or null. For each
	 * sampled run it first confirms a vertical stroke at least 36 rows long below (position 0 or
	 * 1) or above (other positions) the run. Then it looks for a horizontal stroke of the same
	 * size going right (dir 0) or left (dir 1).
	 */
	private Point findHorizontalCorner(int[][] map, List<Segment> horizontalList, int dir, int position) {
		int horizontalSize = horizontalList.size();
        int maxX = map.length, maxY = map[0].length;
        // Starts at the last run and steps back by three, stopping before index 0; with 10 runs it
        // tries indexes 9, 6 and 3.
        for( int iter = horizontalSize - 1; iter > 0; iter -= 3){
            Segment segment = horizontalList.get(iter);
            List<Segment> tmp;
            // Windows are clamped to the grid: x to [0, map.length-1] and y to [0,
            // map[0].length-1]; the row search goes down from y1 for positions 0 and 1 and up from
            // y2 otherwise.
            if(position == 0 || position == 1) {
            	tmp = findVerticalLine(map, Math.max(segment.x1 - 10, 0), Math.min(segment.x1 + 10, maxX - 1), 
                		Math.max(segment.y1 - 6, 0), Math.min(segment.y1 + 50, maxY - 1), 0);
            }else {
            	tmp = findVerticalLine(map, Math.max(segment.x1 - 10, 0), Math.min(segment.x1 + 10, maxX - 1), 
                		Math.max(segment.y2 - 50, 0), Math.min(segment.y2 + 6, maxY - 1), 1);
            }
            // tmp.size() > 35.0 means the best group must hold at least 36 runs; a null result
            // from the finder (fewer than 2 runs) fails here too.
            if(null != tmp && tmp.size() > 50 * 0.7){
            	if(dir == 0) {
            		tmp = findHorizontalLine(map, Math.max(segment.x1 - 6, 0), Math.min(segment.x1 + 50, maxX - 1), 
                			Math.max(segment.y1 - 8, 0), Math.min(segment.y1 + 8, maxY - 1), dir);
            	}else {
            		tmp = findHorizontalLine(map, Math.max(segment.x2 - 50, 0), Math.min(segment.x2 + 6, maxX - 1), 
                			Math.max(segment.y1 - 8, 0), Math.min(segment.y1 + 8, maxY - 1), dir);
            	}
                if(null != tmp && tmp.size() > 50 * 0.7){
                	// A row run has y1 == y2, so the point is offset one cell outside the run's
                	// left or right end. For example, position 0 with run x1 = 40, y1 = 100 gives
                	// (39, 99).
                	int x = segment.x2;
                	int y = segment.y1 - 1;
                    
                    if(position == 0) {
                    	x = segment.x1 - 1;
                    }else if(position == 1) {
                    	x = segment.x2 + 1;
                    	y = segment.y2 - 1;
                    }else if(position == 2) {
                    	x = segment.x2 + 1;
                    	y = segment.y2 + 1;
                    }else if(position == 3) {
                    	x = segment.x1 - 1;
                    	y = segment.y1 + 1;
                    }
                    return new Point(x, y);
                }
            }

        }
		return null;
	}
	
	/**
	 * Mirror of findHorizontalCorner for a list of column runs that form a horizontal stroke,
	 * whose x1 and x2 are both the column. For each sampled run it first confirms a horizontal
	 * stroke of at least 36 columns going right (positions 0 and 3) or left (others). It then
	 * confirms a vertical stroke going down (dir 0) or up (dir 1). The corner point just outside
	 * is returned, or null if no sampled run passes both checks.
	 */
	private Point findVerticalCorner(int[][] map, List<Segment> verticalList, int dir, int position) {
		System.out.println("findVerticalLine");
        int size = verticalList.size();
        int maxX = map.length, maxY = map[0].length;
        // Same sampling as findHorizontalCorner: last index first, every third one, index 0 never
        // tried.
        for( int iter = size - 1; iter > 0; iter -= 3){
            Segment segment = verticalList.get(iter);
            List<Segment> tmp;
            // The horizontal check takes a window 20 rows high around the run's top end, reaching
            // 50 columns right of x1 or 50 columns left of x2.
            if(position == 0 || position == 3){
            	tmp = findHorizontalLine(map, Math.max(segment.x1 - 6, 0), Math.min(segment.x1 + 50, maxX - 1), 
                		Math.max(segment.y1 - 10, 0), Math.min(segment.y1 + 10, maxY - 1), 0);
            } else {
            	tmp = findHorizontalLine(map, Math.max(segment.x2 - 50, 0), Math.min(segment.x2 + 6, maxX - 1), 
                		Math.max(segment.y1 - 10, 0), Math.min(segment.y1 + 10, maxY - 1), 1);
            }
            if(null != tmp && tmp.size() > 50 * 0.7){
            	if(dir == 0) {
                	tmp = findVerticalLine(map, Math.max(segment.x1 - 8, 0), Math.min(segment.x1 + 8, maxX - 1), 
                    		Math.max(segment.y1 - 6, 0), Math.min(segment.y1 + 50, maxY - 1), dir);
            	} else {
            		tmp = findVerticalLine(map, Math.max(segment.x1 - 8, 0), Math.min(segment.x1 + 8, maxX - 1), 
                    		Math.max(segment.y2 - 50, 0), Math.min(segment.y2 + 6, maxY - 1), dir);
            	}
                if(null != tmp && tmp.size() > 50 * 0.7){
                	// For column runs x1 equals x2, so the branches differ in the y they use: y1 -
                	// 1 above the run for positions 0 and 1, y2 + 1 below it for positions 2 and
                	// 3.
                	int x = segment.x2;
                	int y = segment.y1 - 1;
                    if(position == 0) {
                    	x = segment.x1 - 1;
                    }else if(position == 1) {
                    	x = segment.x1 + 1;
                    }else if(position == 2) {
                    	x = segment.x2 + 1;
                    	y = segment.y2 + 1;
                    }else if(position == 3) {
                    	x = segment.x2 - 1;
                    	y = segment.y2 + 1;
                    }
                    return new Point(x, y);
                }
            }
        }
		return null;
	}

	
    /**
     * Adds a segment to the nearest LineGroup and returns that group, creating a new group when
     * none is close enough. lineType 0 groups segments of a horizontal stroke by their mid row;
     * any other value groups segments of a vertical stroke by their mid column.
     */
    private LineGroup addSegment(List<LineGroup> lines, Segment temp, int lineType){
        final int threshold = 6;
        // With no groups yet, the first segment always starts a group.
        if(lines.size() == 0){
        	LineGroup line = new LineGroup(temp);
            lines.add(line);
            return line;
        }
        int y = temp.midY;
        int x = temp.midX;
        LineGroup lineFound = null;
        // A group is a candidate only if its center row is within 6 of the segment's mid row.
        // Among candidates the smallest Manhattan distance from the segment's midpoint to the
        // group center wins, and ties go to the group with more segments. For example, midpoint
        // (50, 100): a group centered at (48, 104) scores 6 and beats one at (45, 97) scoring 8,
        // and a group at row 108 is not a candidate.
        if(lineType == 0) {
        	  for(int i = 0; i < lines.size(); i++){
                  LineGroup ptr = lines.get(i);
                  if(Math.abs(y - ptr.centerY) <= threshold){
                      if(null == lineFound ||
                              (Math.abs(x - ptr.centerX) + Math.abs(y - ptr.centerY)) <
                                      (Math.abs(x - lineFound.centerX) + Math.abs(y - lineFound.centerY))
                              || ((Math.abs(x - ptr.centerX) + Math.abs(y - ptr.centerY)) ==
                              (Math.abs(x - lineFound.centerX) + Math.abs(y - lineFound.centerY)) &&
                              ptr.segments.size() > lineFound.segments.size())){
                          lineFound = ptr;
                      }
                  }
              }
        }else {
        	  // Same choice, but candidates are groups whose center column is within 6 of the
        	  // segment's mid column.
        	  for(int i = 0; i < lines.size(); i++){
                  LineGroup ptr = lines.get(i);
                  if(Math.abs(x - ptr.centerX) <= threshold){
                      if(null == lineFound ||
                              (Math.abs(x - ptr.centerX) + Math.abs(y - ptr.centerY)) <
                                      (Math.abs(x - lineFound.centerX) + Math.abs(y - lineFound.centerY))
                              || ((Math.abs(x - ptr.centerX) + Math.abs(y - ptr.centerY)) ==
                              (Math.abs(x - lineFound.centerX) + Math.abs(y - lineFound.centerY)) &&
                              ptr.segments.size() > lineFound.segments.size())){
                          lineFound = ptr;
                      }
                  }
              }
        }
      
        // An equal-score, equal-size later group never displaces an earlier one, because both
        // comparisons are strict.
        if(null == lineFound){
        	lineFound = new LineGroup(temp);
            lines.add(lineFound);
        }else{
            lineFound.addSegment(temp);
        }
        return lineFound;
    }
    
    /**
     * Outlines a rectangle of the given size from its top-left point; debug only.
     */
    private void drawSizedRect(Point lt, int width, int height) {
    	if(drawEnabled == false)
			return;
        Imgproc.rectangle(image, 
                lt, // lt
                new Point(lt.x + width, lt.y + height), // rb
                new Scalar(255, 0, 0));
    }

	/**
	 * Outlines the rectangle between two opposite corners; detectCorners uses it to show each
	 * search window.
	 */
	private void drawRect( Point p1, Point p2) {
		if(drawEnabled == false)
			return;
		Imgproc.rectangle(image, 
           p1, 
           p2, 
           new Scalar(255, 0, 0));
	}
	
    /**
     * Finds the strongest horizontal stroke in the window by cutting each column into runs of 0
     * cells 4 to 35 long. Each run is a Segment at that column, and the runs are clustered by row
     * with addSegment. It returns the segments of the largest group, or null if there is no group
     * or that group has fewer than 2 segments.
     */
    private List<Segment> findHorizontalLine(int[][] map, int x1, int x2, int y1, int y2, int dir){
        final int lengthMin = 3;
        final int lengthMax = 36;
        List<LineGroup> lines = new ArrayList<>();
        // Only y2 is clamped here; callers must keep x1, x2 and y1 inside the grid.
        y2 = Math.min(y2, map[0].length - 1);
        if( dir == 0 ){
        	  // dir 0 visits columns left to right and leaves out column x2; dir 1 visits right to
        	  // left and includes both ends.
        	  for(int x = x1; x < x2; ++x){
                  int length = 0;
                  int py = 0;
                  // Rows are read bottom to top and py keeps the lowest row of the current run.
                  // For example, zeros at rows 18 down to 14 followed by a nonzero cell at 13 give
                  // length 5 and Segment(x, 14, x, 18).
                  for(int y = y2; y >= y1; --y){
                      if(map[x][y] == 0){
                          if(length == 0){
                              py = y;
                          }
                          ++length;
                          // A run is closed early only when it is still open at the window's top
                          // row y1 and its length lies in 4..35.
                          if(y != y1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          
                          Segment temp = new Segment(x, y + 1, x, py);
                          addSegment(lines, temp, 0);
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x, y + 1, x, py);
                          addSegment(lines, temp, 0);
                      }
                      // Reached for every nonzero cell and after a run is closed at y1, so each
                      // run is counted once.
                      length = 0;
                  }
              }
        }else {
        	  for(int x = x2; x >= x1; --x){
                  int length = 0;
                  int py = 0;
                  for(int y = y2; y >= y1; --y){
                      if(map[x][y] == 0){
                          if(length == 0){
                              py = y;
                          }
                          ++length;
                          if(y != y1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x, y + 1, x, py);
                          addSegment(lines, temp, 0);
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x, y + 1, x, py);
                          addSegment(lines, temp, 0);
                      }
                      length = 0;
                  }
              }
        }
      
        // No run in range anywhere in the window.
        if(lines.size() == 0){
            return null;
        }
        int iter = 0;
        int maxAmount = 0;
        // Picks the group with the most segments; the first one wins a tie.
        for(int i = 0; i < lines.size(); ++i){
            if(lines.get(i).segments.size() > maxAmount){
                iter = i;
                maxAmount = lines.get(i).segments.size();
            }
        }
        // Every group holds at least one segment, so this list is never empty, but a single
        // segment is not treated as a stroke.
        List<Segment> line = lines.get(iter).segments;
        // Draw the found line.
        for(int i = 0; i < line.size(); i++){
            Segment ptr = line.get(i);
            drawPoint(new Point(ptr.x1, ptr.y1));
        }
        if(line.size() < 2)
        	return null;
        else return line;
    }

    /**
     * Like findHorizontalLine, but it follows the stroke as it goes: after more than 10 segments
     * it narrows each column's row window around the group that took the latest segment. Once
     * narrowed, it also accepts runs of exactly 3 near that group, which lets a thin or broken
     * stroke be tracked across the sheet. Nothing is drawn.
     */
    private List<Segment> findAdaptiveHorizontalLine(int[][] map, int x1, int x2, int _y1, int _y2, int dir){
        final int lengthMin = 3;
        final int lengthMax = 36;
        List<LineGroup> lines = new ArrayList<>();
        // y1 and y2 are rewritten by the narrowing, so the parameters are kept under other names.
        int y1 = _y1, y2 = _y2;
        int maxY = map[0].length - 1;
        y2 = Math.min(y2, maxY);
        // Group that received the latest segment; only read once amount > 10, by which point at
        // least one segment has set it.
        LineGroup recentGroup = null;
        if( dir == 0 ){
        	// amount counts the segments added and avg is their running length sum, so avg /
        	// amount is the mean run length.
        	int amount = 0;
        	int avg = 0;
        	int py = 0;
      	    for(int x = x1; x < x2; ++x){
      	    	    // Integer math. For example, 12 segments with total length 96 give a half
      	    	    // width of 96 / 12 / 2 = 4, and a group center of row 200 gives rows 194 to
      	    	    // 206 (the extra 2 is a margin), clamped to the grid.
      	    	    if(amount > 10) {
      	    	    	// Narrow the search band around the most recent line.
      	    	    	int halfWidth = avg / amount / 2;
      	    	    	int k = recentGroup.centerY;
      	    	    	y1 = Math.max(k - halfWidth - 2, 0);
      	    	    	y2 = Math.min(k + halfWidth + 2, maxY);
      	    	    }
                  int length = 0;
                  for(int y = y2; y >= y1; --y){
                      if(map[x][y] == 0){
                          if(length == 0){
                              py = y;
                          }
                          ++length;
                          if(y != y1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x, y + 1, x, py);
                          // Same length rules as findHorizontalLine, plus the running totals that
                          // drive the narrowing.
                          recentGroup = addSegment(lines, temp, 0);
                          avg += temp.length;
                          ++amount;
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x, y + 1, x, py);
                    	  recentGroup = addSegment(lines, temp, 0);
                    	  avg += temp.length;
                          ++amount;
                      }else if(length > 2 && length <= lengthMin && amount > 10 && Math.abs(recentGroup.centerY - y) < lengthMin + 1) {
                    	  Segment temp = new Segment(x, y + 1, x, py);
                    	  recentGroup = addSegment(lines, temp, 0);
                    	  avg += temp.length;
                          ++amount;
                      }
                      length = 0;
                  }
              }
        }else {
        	// Right-to-left version with its own totals and the same rules.
        	int amount = 0;
        	int avg = 0;
        	int py = 0;
      	    for(int x = x2; x >= x1; --x){
      	    	    // recentGroup is non-null here for the same reason as in the other branch.
      	    	    if(amount > 10) {
	      	  	    	int halfWidth = avg / amount / 2;
	      	  	    	int k = recentGroup.centerY;
	      	  	    	y1 = Math.max(k - halfWidth - 2, 0);
	      	  	    	y2 = Math.min(k + halfWidth + 2, maxY);
	      	  	}
                  int length = 0;
                  for(int y = y2; y >= y1; --y){
                      if(map[x][y] == 0){
                          if(length == 0){
                              py = y;
                          }
                          ++length;
                          if(y != y1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x, y + 1, x, py);
                          recentGroup = addSegment(lines, temp, 0);
                          avg += temp.length;
                          ++amount;
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x, y + 1, x, py);
                          recentGroup = addSegment(lines, temp, 0);
                          avg += temp.length;
                          ++amount;
                      }else if(length > 2 && length <= lengthMin && amount > 10&& Math.abs(recentGroup.centerY - y) < lengthMin + 1) {
                    	  Segment temp = new Segment(x, y + 1, x, py);
                    	  recentGroup = addSegment(lines, temp, 0);
                    	  avg += temp.length;
                          ++amount;
                      }
                      length = 0;
                  }
              }
        }
      
        // Same final choice of the largest group, and null below 2 segments.
        if(lines.size() == 0){
            return null;
        }
        int iter = 0;
        int maxAmount = 0;
        for(int i = 0; i < lines.size(); ++i){
            if(lines.get(i).segments.size() > maxAmount){
                iter = i;
                maxAmount = lines.get(i).segments.size();
            }
        }
        List<Segment> line = lines.get(iter).segments;
        if(line.size() < 2)
        	return null;
        else return line;
    }

    // Expects x1 < x2 and y1 < y2.
    private List<Segment> findVerticalLine(int[][] map, int x1, int x2, int y1, int y2, int dir){
        // Row by row counterpart of findHorizontalLine: each row inside the window is read right
        // to left, zero runs 4 to 35 long become Segment(x + 1, y, px, y), and these are grouped
        // by column. Neither x2 nor y2 is clamped, so callers pass bounds inside the grid.
        final int lengthMin = 3;
        final int lengthMax = 36;
        List<LineGroup> lines = new ArrayList<>();
        int maxX = map.length;
        if( dir == 0 ){
        	  // dir 0 visits rows top to bottom and leaves out row y2; dir 1 visits bottom to top
        	  // and includes both ends.
        	  for(int y = y1; y < y2; ++y){
                  int length = 0;
                  int px = 0;
                  // px keeps the rightmost column of the current run; the segment's x1 is the
                  // leftmost zero cell and x2 is px.
                  for(int x = x2; x >= x1; --x){
                      if(map[x][y] == 0){
                          if(length == 0){
                              px = x;
                          }
                          ++length;
                          // A run still open at column x1 with a length in range is closed there,
                          // and the row ends because x1 was the last column.
                          if(x != x1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x + 1, y, px, y);
                          addSegment(lines, temp, 1);
                          break;
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x + 1, y, px, y);
                          addSegment(lines, temp, 1);
                      }
                      length = 0;
                  }
              }
        }else {
        	  for(int y = y2; y >= y1; --y){
                  int length = 0;
                  int px = 0;
                  for(int x = x2; x >= x1; --x){
                      if(map[x][y] == 0){
                          if(length == 0){
                              px = x;
                          }
                          ++length;
                          if(x != x1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x + 1, y, px, y);
                          addSegment(lines, temp, 1);
                          break;
                      }else if(length > lengthMin && length < lengthMax){
                    	  Segment temp = new Segment(x + 1, y, px, y);
                          addSegment(lines, temp, 1);
                      }
                      length = 0;
                  }
              }
        }
      
        // Same selection as findHorizontalLine: the group with the most segments, or null when
        // there is none or it has fewer than 2.
        if(lines.size() == 0){
            return null;
        }
        int iter = 0;
        int maxAmount = 0;
        for(int i = 0; i < lines.size(); ++i){
            if(lines.get(i).segments.size() > maxAmount){
                iter = i;
                maxAmount = lines.get(i).segments.size();
            }
        }
        List<Segment> line = lines.get(iter).segments;
        // Draw the found line.
        for(int i = 0; i < line.size(); i++){
            Segment ptr = line.get(i);
            drawPoint(new Point(ptr.x1, ptr.y1));
        }
        if(line.size() < 2)
        	return null;
        else return line;
    }

    /**
     * Column-tracking version of findVerticalLine: after more than 10 segments each row's column
     * window is narrowed around the center of the latest group. Once narrowed, 3-long runs near
     * that center are also accepted.
     */
    private List<Segment> findAdaptiveVerticalLine(int[][] map, int _x1, int _x2, int y1, int y2, int dir){
        final int lengthMin = 3;
        final int lengthMax = 36;
        List<LineGroup> lines = new ArrayList<>();
        int maxX = map.length - 1;
        if( dir == 0 ){
      	  	int amount = 0;
      	  	int avg = 0;
      	  	int px = 0;
      	  	// Each branch keeps its own copy of the window and totals; x1 and x2 change once
      	  	// tracking starts.
      	  	int x1 = _x1, x2 = _x2;
      	  	LineGroup recentGroup = null;
      	    for(int y = y1; y < y2; ++y){
      	    	// For example, 11 segments with total length 66 give 66 / 11 / 2 = 3, so a center
      	    	// column of 300 gives columns 295 to 305, clamped to [0, map.length - 1].
      	    	if(amount > 10) {
      	    		// Narrow the search band around the most recent line.
      	    		int halfWidth = avg / amount / 2;
      	    		int k = recentGroup.centerX;
      	    		x1 = Math.max(k - halfWidth - 2, 0);
      	    		x2 = Math.min(k + halfWidth + 2, maxX);
      	    	}
                  int length = 0;
                  for(int x = x2; x >= x1; --x){
                      if(map[x][y] == 0){
                          if(length == 0){
                              px = x;
                          }
                          ++length;
                          if(x != x1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x + 1, y, px, y);
                          recentGroup = addSegment(lines, temp, 1);
                          amount++;
                          avg += temp.length;
                          break;
                      }else if(length > lengthMin && length < lengthMax){
                    	  	  Segment temp = new Segment(x + 1, y, px, y);
                    	  	  recentGroup = addSegment(lines, temp, 1);
                    	  	  avg += temp.length;
                    	  	  amount++;
                      }else if(length > 2 && length <= lengthMin && amount > 10 && Math.abs(recentGroup.centerX - x) < lengthMin + 1) {
                    	  	  Segment temp = new Segment(x + 1, y, px, y);
                    	  	  recentGroup = addSegment(lines, temp, 1);
                    	  	  avg += temp.length;
                    	  	  amount++;
                      }
                      length = 0;
                  }
              }
        }else {
        	  int amount = 0;
        	  int avg = 0;
        	  int px = 0;
        	  int x1 = _x1, x2 = _x2;
        	  LineGroup recentGroup = null;
        	  // Bottom-to-top pass; here each branch resets the run length itself, with the same
        	  // result as the shared reset in the other branch.
        	  for(int y = y2; y >= y1; --y){
      	    	if(amount > 10) {
      	    		int halfWidth = avg / amount / 2;
      	    		int k = recentGroup.centerX;
      	    		x1 = Math.max(k - halfWidth - 2, 0);
      	    		x2 = Math.min(k + halfWidth + 2, maxX);
      	    	}
                  int length = 0;
                  for(int x = x2; x >= x1; --x){
                      if(map[x][y] == 0){
                          if(length == 0){
                              px = x;
                          }
                          ++length;
                          if(x != x1 || length <= lengthMin || length >= lengthMax){
                              continue;
                          }
                          Segment temp = new Segment(x + 1, y, px, y);
                          recentGroup = addSegment(lines, temp, 1);
                          amount++;
                          avg += temp.length;
                          break;
                      }else if(length > lengthMin && length < lengthMax){
                    	    Segment temp = new Segment(x + 1, y, px, y);
                    	    recentGroup = addSegment(lines, temp, 1);
                    	    avg += temp.length;
                    	    amount++;
                    	    length = 0;
                      }else if(length > 2 && length <= lengthMin && amount > 10 && Math.abs(recentGroup.centerX - x) < lengthMin + 1) {
                    	    Segment temp = new Segment(x + 1, y, px, y);
                    	    recentGroup = addSegment(lines, temp, 1);
                    	    avg += temp.length;
                    	    amount++;
                    	    length = 0;
                      }else {
                    	    length = 0;
                      }
                  }
              }
        }
      
        // No run in range was found.
        if(lines.size() == 0){
            return null;
        }

        int iter = 0;
        int maxAmount = 0;
        for(int i = 0; i < lines.size(); ++i){
            if(lines.get(i).segments.size() > maxAmount){
                iter = i;
                maxAmount = lines.get(i).segments.size();
            }
        }
        // Largest group wins, as in the other finders, and fewer than 2 segments gives null.
        List<Segment> line = lines.get(iter).segments;
        // Draw the found line.
        for(int i = 0; i < line.size(); i++){
            Segment ptr = line.get(i);
            drawPoint(new Point(ptr.x1, ptr.y1));
        }

        if(line.size() < 2)
        	return null;
        else return line;
    }

	/**
	 * Checks each hint corner and recovers missing ones from found neighbours. hintCorners must
	 * hold at least four points, read in the order top-left, top-right, bottom-right, bottom-left.
	 * The points are cloned, so the caller's list is not changed. The result is the four points,
	 * with recovered corners replaced, when all four are found, and an empty list otherwise. Hints
	 * that pass the first check are returned as given, not moved onto the stroke.
	 */
	public List<Point> detectCorners(Mat baseImage, List<Point> hintCorners) {
		List<Point> rvlist = new ArrayList<>();
		List<Point> hint = new ArrayList<>();
        for(int i = 0; i < hintCorners.size(); i++) {
        	hint.add(hintCorners.get(i).clone());
        }

		// The grid is indexed [x][y], so map.length is the column count and map[0].length the row
		// count; the finders treat cells equal to 0 as stroke.
		int[][] map = CardImageProcessor.toGridXY(baseImage);
		int width = baseImage.width();
		int height = baseImage.height();
		Point p = hint.get(0);
		boolean topLeftOk = false, bottomLeftOk = false, bottomRightOk = false, topRightOk = false;
		
		///////////// 测试左上角
		int lineSize = 36;
		// (int)(36 * 0.7) = 25, so each stroke needs at least 26 segments to pass.
		int threshold = (int)(lineSize * 0.7);
		// Each corner gets one window along its horizontal stroke and one along its vertical
		// stroke, clamped to the image. For top-left hint (100, 80) the horizontal window is x
		// 94..136, y 74..92, and the vertical window is x 94..112, y 74..116.
		int x1 = (int)Math.max(p.x - 6, 0);
		int x2 = (int)Math.min(p.x + lineSize, width - 1);
		int y1 = (int)Math.max(p.y - 6, 0);
		int y2 = (int)Math.min(p.y + 12, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		List<Segment> horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 0);
		x1 = (int)Math.max(p.x - 6, 0);
		x2 = (int)Math.min(p.x + 12, width - 1);
		y1 = (int)Math.max(p.y - 6, 0);
		y2 = (int)Math.min(p.y + lineSize, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		List<Segment> verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 0);
		// A null list means the finder found nothing; both strokes must pass for the corner to
		// count.
		if(verticalList != null && horizontalList != null && verticalList.size() > threshold && horizontalList.size() > threshold) {
			System.out.println("左上角正常");
			topLeftOk = true;
		}else {
			System.out.println("左上角不正常");
		}
		
		///////////// 测试右上角
		p = hint.get(1);
		// Top-right mirrors this: the horizontal window reaches 36 columns left of the hint and is
		// scanned right to left (dir 1).
		x1 = (int)Math.max(p.x - lineSize, 0);
		x2 = (int)Math.min(p.x + 6, width - 1);
		y1 = (int)Math.max(p.y - 6, 0);
		y2 = (int)Math.min(p.y + 12, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 1);
		x1 = (int)Math.max(p.x - 12, 0);
		x2 = (int)Math.min(p.x + 6, width - 1);
		y1 = (int)Math.max(p.y - 6, 0);
		y2 = (int)Math.min(p.y + lineSize, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 0);
		if(horizontalList != null && verticalList != null && horizontalList.size() > threshold && verticalList.size() > threshold) {
			System.out.println("右上角正常");
			topRightOk = true;
		}else {
			System.out.println("右上角不正常");
		}
		
		///////////// 测试右下角
		p = hint.get(2);
		// Bottom-right: the vertical stroke is searched upward from the hint (dir 1), then the
		// horizontal one leftward.
		x1 = (int)Math.max(p.x - 12, 0);
		x2 = (int)Math.min(p.x + 6, width - 1);
		y1 = (int)Math.max(p.y - lineSize, 0);
		y2 = (int)Math.min(p.y + 6, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 1);
		x1 = (int)Math.max(p.x - lineSize, 0);
		x2 = (int)Math.min(p.x + 6, width - 1);
		y1 = (int)Math.max(p.y - 12, 0);
		y2 = (int)Math.min(p.y + 6, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 1);
		if(verticalList != null && horizontalList != null && verticalList.size() > threshold && horizontalList.size() > threshold) {
			System.out.println("右下角正常");
			bottomRightOk = true;
		}else {
			System.out.println("右下角不正常");
		}
		
		///////////// 测试左下角
		p = hint.get(3);
		// Bottom-left: the vertical stroke is searched upward, then the horizontal one rightward.
		x1 = (int)Math.max(p.x - 6, 0);
		x2 = (int)Math.min(p.x + 12, width - 1);
		y1 = (int)Math.max(p.y - lineSize, 0);
		y2 = (int)Math.min(p.y + 6, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 1);
		x1 = (int)Math.max(p.x - 6, 0);
		x2 = (int)Math.min(p.x + lineSize, width - 1);
		y1 = (int)Math.max(p.y - 12, 0);
		y2 = (int)Math.min(p.y + 6, height - 1);
		drawRect(new Point(x1, y1), new Point(x2, y2));
		horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 0);
		if(verticalList != null && horizontalList != null && verticalList.size() > threshold && horizontalList.size() > threshold) {
			System.out.println("左下角正常");
			bottomLeftOk = true;
		}else {
			System.out.println("左下角不正常");
		}
		
		// Recovery runs in a fixed order: top-left, top-right, bottom-right, bottom-left. A corner
		// recovered earlier counts as found for the later steps, so one good corner can lead to
		// the other three.
		if(topLeftOk == false) {
			Point rv = null;
			if(topRightOk) {
				p = hint.get(1);
				// Follows the top stroke from the top-right hint leftward, starting 15 columns in
				// from the left edge and staying within 10 rows of the hint. The column runs found
				// are then checked for a stroke going right and one going down, which makes a
				// top-left corner.
				x1 = 15;
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = (int)Math.max(p.y - 10, 0);
				y2 = (int)Math.min(p.y + 10, height - 1);
				horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 1);
				if(null != horizontalList) {
					rv = findVerticalCorner(map, horizontalList, 0, 0);
				}
				if(rv != null) {
					// The cloned hint is updated in place, so later recovery steps read this new
					// point.
					hint.get(0).x = rv.x;
					hint.get(0).y = rv.y;
					System.out.println("右上角扫左上角成功");
					topLeftOk = true;
				}
			}
			// Otherwise follows the left stroke up from the bottom-left hint to row 15 and checks
			// each row run for a stroke going down and one going right.
			if(topLeftOk == false && bottomLeftOk) {
				p = hint.get(3);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = 15;
				y2 = (int)Math.min(p.y + 10, height - 1);
				verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 1);
				if(null != verticalList) {
					rv = findHorizontalCorner(map, verticalList, 0, 0);
				}
				if(rv != null) {
					hint.get(0).x = rv.x;
					hint.get(0).y = rv.y;
					System.out.println("左下角扫左上角成功");
					topLeftOk = true;
				}
			}
		}
		
		// Top-right: from the top-left corner along the top stroke to 15 columns before the right
		// edge, or up from the bottom-right corner.
		if(topRightOk == false) {
			Point rv = null;
			if(topLeftOk) {
				p = hint.get(0);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = map.length - 15;
				y1 = (int)Math.max(p.y - 10, 0);
				y2 = (int)Math.min(p.y + 10, height - 1);
				horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 0);
				if(null != horizontalList) {
					// Position 1 looks for a stroke going left and one going down, and puts the
					// corner one column right and one row above the run.
					rv = findVerticalCorner(map, horizontalList, 0, 1);
				}
				if(rv != null) {
					hint.get(1).x = rv.x;
					hint.get(1).y = rv.y;
					System.out.println("左上角扫右上角成功");
					topRightOk = true;
				}
			}
			if(topRightOk == false && bottomRightOk) {
				p = hint.get(2);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = 15;
				y2 = (int)Math.min(p.y + 10, height - 1);
				verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 1);
				if(null != verticalList) {
					// dir 1 and position 1: the stroke below must go down and the horizontal one
					// must go left of the run.
					rv = findHorizontalCorner(map, verticalList, 1, 1);
				}
				if(rv != null) {
					hint.get(1).x = rv.x;
					hint.get(1).y = rv.y;
					System.out.println("右下角扫右上角成功");
					topRightOk = true;
				}
			}
		}
		
		// Bottom-right: down from the top-right corner to 15 rows before the bottom edge, or along
		// the bottom stroke from the bottom-left corner.
		if(bottomRightOk == false) {
			Point rv = null;
			if(topRightOk) {
				p = hint.get(1);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = (int)Math.max(p.y - 5, 0);
				y2 = map[0].length - 15;
				verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 0);
				if(null != verticalList) {
					// Position 2 needs a vertical stroke going up and a horizontal one going left,
					// and places the point one cell right of and below the run.
					rv = findHorizontalCorner(map, verticalList, 1, 2);
				}
				if(rv != null) {
					hint.get(2).x = rv.x;
					hint.get(2).y = rv.y;
					System.out.println("右上角扫右下角成功");
					bottomRightOk = true;
				}else {
					System.out.println("右上角扫右下角失败");
				}
			}
			if(bottomRightOk == false && bottomLeftOk) {
				p = hint.get(3);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = map.length - 15;
				y1 = (int)Math.max(p.y - 10, 0);
				y2 = (int)Math.min(p.y + 10, height - 1);
				horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 0);
				if(null != horizontalList) {
					// dir 1 with position 2: horizontal stroke to the left, vertical stroke
					// upward.
					rv = findVerticalCorner(map, horizontalList, 1, 2);
				}
				if(rv != null) {
					drawPoint(rv);
					System.out.println(rv);
					hint.get(2).x = rv.x;
					hint.get(2).y = rv.y;
					System.out.println("左下角扫右下角成功");
					bottomRightOk = true;
				}else {
					System.out.println("左下角扫右下角失败");
				}
			}
		}
		
		// Bottom-left: down from the top-left corner, or leftward along the bottom stroke from the
		// bottom-right corner, which stops 15 columns in from the left edge.
		if(bottomLeftOk == false) {
			Point rv = null;
			if(topLeftOk) {
				p = hint.get(0);
				x1 = (int)Math.max(p.x - 10, 0);
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = (int)Math.max(p.y - 5, 0);
				y2 = map[0].length - 15;
				verticalList = findAdaptiveVerticalLine(map, x1, x2, y1, y2, 0);
				if(null != verticalList) {
					// Position 3 needs a vertical stroke going up and a horizontal one going right
					// of the run.
					rv = findHorizontalCorner(map, verticalList, 0, 3);
				}
				if(rv != null) {
					hint.get(3).x = rv.x;
					hint.get(3).y = rv.y;
					System.out.println("左上角扫左下角成功");
					bottomLeftOk = true;
				}
			}
			if(bottomLeftOk == false && bottomRightOk) {
				p = hint.get(2);
				x1 = 15;
				x2 = (int)Math.min(p.x + 10, width - 1);
				y1 = (int)Math.max(p.y - 10, 0);
				y2 = (int)Math.min(p.y + 10, height - 1);
				horizontalList = findAdaptiveHorizontalLine(map, x1, x2, y1, y2, 1);
				if(null != horizontalList) {
					// Position 3 with dir 1: horizontal stroke to the right and vertical stroke
					// upward, with the corner one column left and one row below the run.
					rv = findVerticalCorner(map, horizontalList, 1, 3);
				}
				if(rv != null) {
					hint.get(3).x = rv.x;
					hint.get(3).y = rv.y;
					System.out.println("右下角扫左下角成功");
					bottomLeftOk = true;
				}
			}
		}
		
		
		// If any corner is still missing after recovery, the partially corrected points are
		// dropped and the empty list is returned.
		if(topLeftOk && topRightOk && bottomLeftOk && bottomRightOk) {
			return hint;
		}else {
			return rvlist;
		}
	}
    

}
