/*
 * Moves the update frame's progress bar from start toward end in 100 ms steps, so end is reached
 * after about duration milliseconds of sleeping; it stops at end or after 8000 steps.
 */
package com.prironex.hexnetconfig;

final class ProgressRamp implements Runnable {
	private UpdateFrame frame;
	private final int start;
	private final int end;
	private final int duration;

	ProgressRamp(UpdateFrame frame, int start, int end, int duration) {
		this.frame = frame;
		this.start = start;
		this.end = end;
		this.duration = duration;
	}

	@Override
	public final void run() {
		int ndx = 0;
		int percent = 0;
		do {
			// offset start and end
			ndx++;
			// Example: start 20, end 80, duration 3000 gives 20 + 100*60/3000 = 22 after step 1
			// and reaches 80 at step 30.
			percent = ndx * 100;
			percent *= (end - start);
			percent /= duration;
			percent += start;

			if (percent < start) {
				percent = start;
			}

			if (percent > end) {
				percent = end;
			}

			frame.blockProgress.setValue(percent);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while ((percent < end) && (ndx < 8000));
	}
}
