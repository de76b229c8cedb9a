package ValviFen;

/* SplinePath - Interpolates a position, a look-at point and a scalar value
** along a closed cubic Hermite spline in 3D space.
*/

public final class SplinePath {
	/**
	* Tangents of the position control points.
	*/
    private float[] segPoints;

	/**
	* Tangents of the look-at control points and of the scalar values.
	*/
	private float[] segPoints2;
	private float[] segPoints5;

	/**
	* Number of segments (curves) that make up the spline.
	*/
	private int numSegments = 0;

	/**
	* Total length of the spline.
	*/
    private float fLength;

	/**
	* Length of each segment.
	*/
    private float[] segLengths;

	/**
	* Cumulative percentages on segPoints so far.
	*/
    private float[] cumLength;

	 /**
	* Work point used in recalculating length of segments.
	*/
    private float[] workPoint;

	/**
	* Coordinates of the current and next control points.
	*/
    private int[] tempPoint = new int[3];
    private int[] nPoint = new int[3];

	/**
    * Resulting location, look-at point and scalar value.
	*/
    public Vec3 location = new Vec3();
    public Vec3 lookAt = new Vec3();
	public int fField = 0;

	/**
	* The spline path.
	*/
    private int[][] pathInfo;

	/**
	* End-of-cycle time
	*/
	private long cycle;
	
	/**
	 * Each record of source[handlers] holds 8 ints: time, position x,y,z, look-at x,y,z and the
	 * scalar. Ints left over past a multiple of 8 are dropped.
	 */
	public SplinePath(int[][] source, int handlers, long cycle) {
		/* Sets the duration of this camera. */
		this.cycle = cycle;

		/* Allocates memory for all the points in this spline. */
		if(source != null && source[handlers] != null) {
			pathInfo = new int[source[handlers].length/8][];

			for(int i = 0; i < source[handlers].length/8; i++) {
				pathInfo[i] = new int[8];
				System.arraycopy(source[handlers], i << 3, pathInfo[i], 0, 8);
			}

			if(pathInfo != null) {
				numSegments = pathInfo.length;

				// One spare slot per array is used, because the last segment reads its end tangent
				// at index numSegments.
				segPoints = new float[(numSegments + 1)*3];
				segPoints2 = new float[(numSegments + 1)*3];
				segPoints5 = new float[numSegments + 1];

				segLengths = new float[(numSegments + 1)*3];
				cumLength = new float[(numSegments + 1)*3];
				workPoint = new float[3];

				// Tangents must come first, because measuring lengths calls interpolate, which
				// reads them.
				recalcTangents();
				recalcSpline();
			}
		}
	}

	/**
	 * Updates the spline.
	 */
	final public void evaluate(final long time) {
		// With fewer than two records, location, lookAt and fField keep their previous values.
		if(numSegments < 2) {
			return;
		}

		/* Adjusts the time to an end-of-cycle if necessary. */
		long adjustedTime = time;
		
		// Times past the cycle wrap, so cycle 1000 and time 2500 give 500. A time equal to the
		// cycle is kept.
		if(adjustedTime > cycle) {
			adjustedTime %= cycle;
		}

		/* Computes the segment duration. */
		if(numSegments == 2) {
			// With two records, segment 0 is always used, and t is measured against the time of
			// record 1.
			interpolate(adjustedTime/(float)pathInfo[1][0], 0);
		} else {
			// Finds the latest record whose time lies strictly before the adjusted time. If no
			// record qualifies, the outputs are left unchanged.
			for(int i = numSegments - 1; i >= 0; i--) {
				if(pathInfo[i][0] < adjustedTime) {
					float t = 0.0f;

					if(i != 0 && i == numSegments - 1) {
						// The last segment runs from its record to the end of the cycle. For
						// example, a record at 800 with cycle 1000 and time 900 gives t = 0.5.
						t = (adjustedTime - pathInfo[i][0])/(float)(cycle - pathInfo[i][0]);
					} else {
						t = (adjustedTime - pathInfo[i][0])/(float)(pathInfo[i + 1][0] - pathInfo[i][0]);
					}

					interpolate(t, i);
					break;
				}
			}
		}
	}

	/**
    * Interpolation.
	*/
    private void interpolate(float fTestTime, int i) {
		/* z is our scaled t percentage across the segment. */
		final float fT2 = fTestTime * fTestTime;
		final float fT3 = fT2 * fTestTime;
		// Cubic Hermite basis: x weights the start point, y the start tangent, z the end point and
		// w the end tangent. At t = 0 the result is the start point, and at t = 1 it is the next
		// point.
		final float z = -2.0f * fT3 + 3.0f * fT2;
		final float x = fT3 * 2.0f - 3.0f * fT2 + 1.0f;
		final float w = fT3 - fT2;
		final float y = fTestTime + (fT3 - fT2 * 2.0f);

		tempPoint[0] = pathInfo[i][1];
		tempPoint[1] = pathInfo[i][2];
		tempPoint[2] = pathInfo[i][3];

		// The last segment ends at record 0, which closes the path.
		if(i == pathInfo.length - 1) {
			nPoint[0] = pathInfo[0][1];
			nPoint[1] = pathInfo[0][2];
			nPoint[2] = pathInfo[0][3];
		} else {
			nPoint[0] = pathInfo[i+1][1];
			nPoint[1] = pathInfo[i+1][2];
			nPoint[2] = pathInfo[i+1][3];
		}

		// Results are truncated to int.
		location.x = (int)(x * tempPoint[0] + y * segPoints[i*3] + z * nPoint[0] + w * segPoints[(i+1)*3]);
		location.y = (int)(x * tempPoint[1] + y * segPoints[i*3+1] + z * nPoint[1] + w * segPoints[(i+1)*3+1]);
		location.z = (int)(x * tempPoint[2] + y * segPoints[i*3+2] + z * nPoint[2] + w * segPoints[(i+1)*3+2]);

		tempPoint[0] = pathInfo[i][4];
		tempPoint[1] = pathInfo[i][5];
		tempPoint[2] = pathInfo[i][6];

		if(i == pathInfo.length - 1) {
			nPoint[0] = pathInfo[0][4];
			nPoint[1] = pathInfo[0][5];
			nPoint[2] = pathInfo[0][6];
		} else {
			nPoint[0] = pathInfo[i+1][4];
			nPoint[1] = pathInfo[i+1][5];
			nPoint[2] = pathInfo[i+1][6];
		}

		lookAt.x = (int)(x * tempPoint[0] + y * segPoints2[i*3] + z * nPoint[0] + w * segPoints2[(i+1)*3]);
		lookAt.y = (int)(x * tempPoint[1] + y * segPoints2[i*3+1] + z * nPoint[1] + w * segPoints2[(i+1)*3+1]);
		lookAt.z = (int)(x * tempPoint[2] + y * segPoints2[i*3+2] + z * nPoint[2] + w * segPoints2[(i+1)*3+2]);

		tempPoint[0] = pathInfo[i][7];

		if(i == pathInfo.length - 1) {
			nPoint[0] = pathInfo[0][7];
		} else {
			nPoint[0] = pathInfo[i+1][7];
		}

		fField = (int)(x * tempPoint[0] + y * segPoints5[i] + z * nPoint[0] + w * segPoints5[i+1]);
    }
	
	/**
	 * Recalculates the lengths of each segment and overall length.
	 */
	private void recalcSpline() {
		if(numSegments <= 1) {
			fLength = 0.0f;
			return;
		}

		/* Resets cumulative percent. */
		fLength = 0.0f;

		/* Evaluates lengths. */
		for (int i = 0; i < numSegments; i++) {
			float fTestPercent;
			float fOldDist = 0;
			float fDelta = 1;
			int iStep = 1;
			// Doubles the sample count until the length changes by at most 0.5%. A zero-length
			// segment gives a NaN delta, which also ends the loop.
			while (fDelta > .005) {
				float fStep = 1/ (float) iStep;
				workPoint[0] = pathInfo[i][1];
				workPoint[1] = pathInfo[i][2];
				workPoint[2] = pathInfo[i][3];


				segLengths[i] = 0;

				for (int k = 1; k <= iStep; k++) {
					fTestPercent = k * fStep;

					// This call overwrites location, lookAt and fField, so after construction they
					// hold the last sample taken.
					interpolate(fTestPercent, i);

					segLengths[i] += Math.sqrt((location.x - workPoint[0]) * (location.x - workPoint[0]) + (location.y - workPoint[1]) * (location.y - workPoint[1]) + (location.z - workPoint[2]) * (location.z - workPoint[2]));

					workPoint[0] = location.x;
					workPoint[1] = location.y;
					workPoint[2] = location.z;
				}

				fDelta = (segLengths[i] - fOldDist) / segLengths[i];
				fOldDist = segLengths[i];
				iStep *= 2;
			}

			fLength += segLengths[i];
		}


		/* Calculate cumulative percents. */
		float fSoFar = 0;
		for (int j = 0; j < numSegments; j++) {
			if (j == 0) {
				// cumLength[j] is the fraction of the total length covered up to the end of
				// segment j, so the last entry is about 1.
				cumLength[j] = (segLengths[j] / fLength);
			}
			else {
				cumLength[j] = fSoFar + (segLengths[j] / fLength);
			}
			fSoFar = cumLength[j];
		}
    }

	/**
	 * Computes the tangents of the control points making up this spline.
	 */
	private void recalcTangents() {
		if(numSegments <= 1) {
			return;
		}

		/* Clears the end tangents. */
		segPoints[0] = 0.0f;
		segPoints[1] = 0.0f;
		segPoints[2] = 0.0f;
		segPoints[(numSegments - 1)*3] = 0.0f;
		segPoints[(numSegments - 1)*3 + 1] = 0.0f;
		segPoints[(numSegments - 1)*3 + 2] = 0.0f;

		for(int i = 0; i < numSegments; i++) {
			if(i == numSegments - 1) {
				nPoint[0] = pathInfo[0][1];
				nPoint[1] = pathInfo[0][2];
				nPoint[2] = pathInfo[0][3];
			} else {
				nPoint[0] = pathInfo[i+1][1];
				nPoint[1] = pathInfo[i+1][2];
				nPoint[2] = pathInfo[i+1][3];
			}

			if(i == 0) {
				tempPoint[0] = pathInfo[pathInfo.length - 1][1];
				tempPoint[1] = pathInfo[pathInfo.length - 1][2];
				tempPoint[2] = pathInfo[pathInfo.length - 1][3];
			} else {
				tempPoint[0] = pathInfo[i - 1][1];
				tempPoint[1] = pathInfo[i - 1][2];
				tempPoint[2] = pathInfo[i - 1][3];
			}

			// The tangent is half the difference between the neighbouring records, wrapping at
			// both ends. For example, neighbours at x = 0 and x = 100 give 50.
			segPoints[i*3] = 0.5f*(nPoint[0] - tempPoint[0]);
			segPoints[i*3 + 1] = 0.5f*(nPoint[1] - tempPoint[1]);
			segPoints[i*3 + 2] = 0.5f*(nPoint[2] - tempPoint[2]);
		}

		// Copying slot 0 into the spare slot makes the last segment end with the same tangent as
		// the first segment starts, so the loop stays smooth.
		segPoints[numSegments*3] = segPoints[0];
		segPoints[numSegments*3 + 1] = segPoints[1];
		segPoints[numSegments*3 + 2] = segPoints[2];

		/* Clears the end tangents. */
		segPoints2[0] = 0.0f;
		segPoints2[1] = 0.0f;
		segPoints2[2] = 0.0f;
		segPoints2[(numSegments - 1)*3] = 0.0f;
		segPoints2[(numSegments - 1)*3 + 1] = 0.0f;
		segPoints2[(numSegments - 1)*3 + 2] = 0.0f;

		for(int i = 0; i < numSegments; ++i) {
			if(i == numSegments - 1) {
				nPoint[0] = pathInfo[0][4];
				nPoint[1] = pathInfo[0][5];
				nPoint[2] = pathInfo[0][6];
			} else {
				nPoint[0] = pathInfo[i+1][4];
				nPoint[1] = pathInfo[i+1][5];
				nPoint[2] = pathInfo[i+1][6];
			}

			if(i == 0) {
				tempPoint[0] = pathInfo[pathInfo.length - 1][4];
				tempPoint[1] = pathInfo[pathInfo.length - 1][5];
				tempPoint[2] = pathInfo[pathInfo.length - 1][6];
			} else {
				tempPoint[0] = pathInfo[i - 1][4];
				tempPoint[1] = pathInfo[i - 1][5];
				tempPoint[2] = pathInfo[i - 1][6];
			}

			segPoints2[i*3] = 0.5f*(nPoint[0] - tempPoint[0]);
			segPoints2[i*3 + 1] = 0.5f*(nPoint[1] - tempPoint[1]);
			segPoints2[i*3 + 2] = 0.5f*(nPoint[2] - tempPoint[2]);
		}

		segPoints2[numSegments*3] = segPoints2[0];
		segPoints2[numSegments*3 + 1] = segPoints2[1];
		segPoints2[numSegments*3 + 2] = segPoints2[2];

		/* Clears the end tangents. */
		segPoints5[0] = 0.0f;
		segPoints5[numSegments - 1] = 0.0f;

		for(int i = 0; i < numSegments; i++) {
			if(i == numSegments - 1) {
				nPoint[0] = pathInfo[0][7];
			} else {
				nPoint[0] = pathInfo[i+1][7];
			}

			if(i == 0) {
				tempPoint[0] = pathInfo[pathInfo.length - 1][7];
			} else {
				tempPoint[0] = pathInfo[i - 1][7];
			}

			segPoints5[i] = 0.5f*(nPoint[0] - tempPoint[0]);
		}

		segPoints5[numSegments] = segPoints5[0];
	}
}
