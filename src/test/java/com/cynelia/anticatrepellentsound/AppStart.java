/*
 * Runs the whole app under Robolectric, with Host standing in for the device and the sound server.
 * The test builds and sets up the activity, waits for its list to fill, then turns each entry of
 * the "do" property into a tap, long press or stop. After each step it waits for the step to
 * settle, runs any started services, and prints a text version of the screen. The host and
 * activity fields are set in start() and read by printScreen, so printScreen only works inside
 * that run.
 */
package com.cynelia.anticatrepellentsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in Robolectric, its host here, with the sounds' server stand-in: launches
 * Audio545299 as Android would, does the user's taps given as -Ddo=tap:N,hold:N,stop (hold is a
 * long press) and prints what the screen shows after each.
 * Run: mvn -q test -Dtest=AppStart [-Ddo=tap:0,hold:0,stop]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private Host host;
	private Audio545299 activity;

	@Test
	public void start() throws Exception {
		host = new Host();
		try {
			activity = Robolectric.buildActivity(Audio545299.class).setup().get();
			final ListView list = activity.findViewById(R.id.list);
			// until() runs started services and idles the main looper between checks, so whatever
			// fills the list gets to run; it fails after ten seconds.
			host.until(() -> list.getCount() > 0);
			printScreen("started");
			// With no property the default "" splits to a single empty step, which no branch
			// matches, so only the "started" screen is printed.
			for (String step : System.getProperty("do", "").split(",")) {
				// Resetting here means the toast check below and in printScreen sees only toasts
				// raised by this step.
				ShadowToast.reset();
				if (step.startsWith("tap:")) {
					// "tap:2" gives substring(4) = "2", so position 2 is clicked, with no row view
					// and id 0.
					list.performItemClick(null, Integer.parseInt(step.substring(4)), 0);
					// If the progress view is never shown, this holds at the first check.
					host.until(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
				} else if (step.startsWith("hold:")) {
					final int position = Integer.parseInt(step.substring(5));
					list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
					// A long press ends either in the track info dialog or in a toast, so the wait
					// accepts both.
					host.until(() -> activity.showingTrackInfo || ShadowToast.getTextOfLatestToast() != null);
				} else if (step.equals("stop")) {
					activity.findViewById(R.id.stop).performClick();
				} else {
					// Unknown or empty steps skip the service run and the printout.
					continue;
				}
				host.runServices();
				printScreen(step);
				// Dismissed so the next step starts without this dialog on screen.
				if (activity.showingTrackInfo) {
					ShadowDialog.getLatestDialog().dismiss();
				}
			}
		} finally {
			host.close();
		}
	}

	private void printScreen(String after) {
		System.out.println("---- screen after " + after + " ----");
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.findViewById(R.id.root));
		// dialog 2; Robolectric's removeDialog leaves dialog 3 marked as showing
		if (activity.showingTrackInfo) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + message.getText());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// service() creates AudioService if none is running yet, so player can still be null here.
		AudioService audio = host.service(AudioService.class);
		String sound = "silent";
		if (audio.player != null && audio.player.isPlaying()) {
			// Matches the player's data source against each track's cached file path. If several
			// tracks match, the last one wins; if none match, "silent" is printed even while
			// something plays.
			for (AudioItem item : Audio545299_PlaylistManager.getCurrentPlaylist().tracks) {
				String path = AudioCacheService.getCacheMap(Audio545299.CACHE_FILE).getFilePath(item.file);
				if (DataSource.toDataSource(path).equals(shadowOf(audio.player).getDataSource())) {
					sound = "playing " + item.title + " from " + path;
				}
			}
		}
		System.out.println("speaker: " + sound);
	}

	/**
	 * Views that are not VISIBLE are skipped together with their children. ListView is tested
	 * before ViewGroup so that its rows print as items rather than as child views. A plain
	 * TextView matches no branch and prints nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + i + ": " + list.getItemAtPosition(i));
			}
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof ImageView) {
			System.out.println("[image " + view.getWidth() + "x" + view.getHeight() + "]");
		} else if (view instanceof ProgressBar) {
			System.out.println("(busy)");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
