/*
 * Restarts the product from a separate process. It shows a "please wait" dialog and sets the
 * product directory from the pnamedir environment variable. It then polls until the running
 * executable's process is gone, and launches the executable again from the working directory. The
 * process exits with 0 after a launch, 1 if the wait times out, and 2 if the launch fails.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.launch.Config;
import com.torlelin.launch.SeeTestProcessHelper;
import com.torlelin.utils.Platform;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SelfExecutor {

			public static final String PNAME_DIR_ENV = "pnamedir";
			/**
			 * With pollIntervalMs this allows at most 60000 / 500 = 120 checks before
			 * waitForProcessClose gives up.
			 */
			private static long closeTimeoutMs=  1 * 60 * 1000; // 1 minutes of waiting.
			private static long pollIntervalMs=  1 * 500;       // 500 ms
			
			public static void main(String[] args) {
				
				// The dialog is never disposed here; it disappears only when System.exit ends the
				// JVM at one of the three exits below.
				createRestartDialog().setVisible(true);
				
				
				// A failure here is only logged, so the restart still goes on without a product
				// directory.
				try {
					StudioModel.initProductDir(System.getenv(PNAME_DIR_ENV));
				} catch (Exception e) {
					System.err.println("Could not get " + PNAME_DIR_ENV + " env variable:");
					e.printStackTrace();
					log2(Level.ERROR, "Could not get " + PNAME_DIR_ENV + " env variable", e);
				}
				
				// Always false here, so getExecutableName always asks for the non-demo executable
				// name.
				boolean isDemo = false;
				// we should wait until the SeeTest executable will be closed
				System.out.println("Self Executor started");
				
				if (!waitForProcessClose()){
					log2(Level.ERROR, "Timeout waiting for process to close.",null);
					JOptionPane.showMessageDialog(null,"Timeout waiting for process to close.","SeeTest Restart",JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
	
				System.out.println("the user dir is : " + System.getProperty("user.dir"));
				String fileLocation = getExecutableName(isDemo);
				// The name is resolved against the current working directory (user.dir), not
				// against the product directory set above.
				File f = new File(new File(System.getProperty("user.dir"))  , fileLocation);
				String fullPath = f.getAbsolutePath();
				
				System.out.println("the whole path is : " + fullPath);
				log2(Level.DEBUG, "the whole path is : " + fullPath, null);
				// launch SeeTest again
				ProcessBuilder pb = new ProcessBuilder(fullPath);
				
				try {
					// start() does not wait for the child, so the System.exit(0) below runs while
					// the new instance is still starting.
					pb.start();
				} catch (IOException e) {
					System.err.println("Tried to launch SeeTest from: \"" + fileLocation + "\" and failed");
					log2(Level.ERROR, "Tried to launch SeeTest from: \"" + fileLocation + "\" and failed",e);
					JOptionPane.showMessageDialog(null,
							"The restart has failed. Please restart SeeTest Manually\n" + e.getClass().getSimpleName() +
									": " + e.getMessage(),"SeeTest Restart",JOptionPane.ERROR_MESSAGE);
					System.exit(2);
				}
				
				System.exit(0);
			}
			
			/**
			 * Any exception from the logger is swallowed, so a logging failure cannot interrupt
			 * the restart; ex may be null when there is no cause to attach.
			 */
			private static void log2(Level level, String msg, Exception ex){
				try {
					Logger logger = Logger.getLogger(SelfExecutor.class);
					logger.log(level, msg,ex);
				} catch (Exception e1 ) {}
			}
			
			/**
			 * Builds the dialog without showing it: 350x100, centred on screen, with the product
			 * name taken from StudioModel at call time.
			 */
			private static JDialog createRestartDialog() {
				JDialog dialog = new JDialog();
				dialog.setTitle("Restarting");
				dialog.setPreferredSize(new Dimension(350,100));
				
				JLabel warningLabel = new JLabel("Restarting " + StudioModel.getProductName() + ", please wait...",
						JLabel.CENTER);
				warningLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
				
				dialog.getContentPane().add(warningLabel);
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				return dialog;
			}
			
			/**
			 * Returns the name of the SeeTest executable to launch; on OSX the OSX suffix is appended.
			 */
			private static String getExecutableName(Boolean isDemo){
				String fileLocation = SeeTestProcessHelper.executableFileName(isDemo);
				if (Platform.isOsx()){
					fileLocation += Config.OSX_EXECUTABLE_SUFFIX;
				}
				return fileLocation;
			}
			
			
			/**
			 * Returns true once the process check reports the process as not running, and false
			 * after the timeout. An IOException from the check is treated as "closed" after a
			 * fixed 7-second pause. Because t grows before each sleep, the checks run at t = 0,
			 * 500, ..., 59500, so there are 120 checks over about 60 s.
			 */
			public static boolean waitForProcessClose() {
				long t=0;

				try {
					while (t<closeTimeoutMs) {
						if(!SeeTestProcessHelper.isRunning(SeeTestProcessHelper.getProcessName(),true)){
							return true;
						}
						t+=pollIntervalMs;
						ThreadUtils.sleep(pollIntervalMs);
					} 
					
					// If got here - we stopped on timeout
					System.err.println("Timeout while waiting for the application to be closed");
					return false;
					
				} catch (IOException e) {
					System.err.println("Wait 7 seconds before trying to restart SeeTest");
					ThreadUtils.sleep(7000);
					return true;
				}
			}
					
}
