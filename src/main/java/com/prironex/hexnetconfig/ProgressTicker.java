/*
 * Every 400 ms it copies the update frame's percent to the progress bar, refreshes the
 * remaining-time label and shows the name of the current file in the error label. It stops when
 * percent reaches 100 or after 8000 ticks.
 */
package com.prironex.hexnetconfig;

final class ProgressTicker implements Runnable {
	private UpdateFrame frame;

	ProgressTicker(UpdateFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void run() {
		String remainingText;
		String fileName;
		int ndx = 0, offset;
		final long start = System.currentTimeMillis();
		do {
			++ndx;
			frame.blockProgress.setValue(frame.percent);
			if ((remainingText = UpdateFrame.estimateRemaining(start, System.currentTimeMillis(), frame.percent)) != null) {
				// The remaining label changes only above 5 percent, on multiples of 3 such as 6, 9
				// or 12, and only when estimateRemaining returns non-null.
				if (frame.percent > 5 && frame.percent % 3 == 0) {
					frame.remainingLabel.setText(Messages.getMessage("HexNetConfigMain.remaining") + remainingText);
				}
			}
			try {
				if (frame.currentFile != null) {
					// show only the part after the last slash
					offset = frame.currentFile.lastIndexOf("/");

					// Example: "fw/part/a.bin" gives "a.bin"; with no slash, lastIndexOf returns
					// -1 and the whole name is shown.
					fileName = frame.currentFile.substring(offset + 1);

					frame.errorLabel.setText(fileName);
				}
				Thread.sleep(400);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} while (frame.percent < 100 && (ndx < 8000));
	}

}
