/*
 * Exports a clip from the video server to a file through the library's MediaExporter,
 * printing the progress and the result:
 * java -cp target/mplayer-1.0.0.jar examples/Export.java rtsp://127.0.0.1:8554/clip.mov clip.mov
 */
import java.util.concurrent.CountDownLatch;

import com.alvotro.mplayer.MediaExporter;
import com.alvotro.mplayer.MediaExporterListener;

public class Export {
	public static void main(String[] args) throws Exception {
		final CountDownLatch finished = new CountDownLatch(1);
		MediaExporter exporter = new MediaExporter();
		exporter.setMediaExporterListener(new MediaExporterListener() {
			public void newDataChunk(long totalSize, int progressBar, String errString) {
				if (totalSize > 0) {
					System.out.println(progressBar + "% (" + totalSize + " bytes)");
					return;
				}
				System.out.println(errString.length() == 0 ? "Exported to " + args[1] : "Export failed: " + errString);
				finished.countDown();
			}
		});
		if (exporter.startExport(args[0], args[1])) {
			finished.await();
		}
	}
}
