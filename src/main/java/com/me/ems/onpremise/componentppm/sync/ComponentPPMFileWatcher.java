/*
 * Watches one directory for create, modify and delete events and sends a file matching the
 * expected component PPM name to the installer once it can be opened for writing. processEvents
 * blocks on the watch service and routes create and modify events through validateCPPMFileName and
 * then startCPPMImplementation. That method compares a SHA-256 checksum with the static
 * createdfiles map so that a modify event for content already installed is skipped.
 * initDirectUploadInstallation records the checksum and starts installation. A result of 2001
 * closes the watcher, which ends processing, and delete events drop the file from the map.
 */
package com.me.ems.onpremise.componentppm.sync;

import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.onpremise.server.eventlog.EventConstant;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;
import com.me.ems.onpremise.componentppm.installation.ComponentPPMInstaller;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentPPMFileWatcher {

	private final WatchService watcher;
	private final Path dir;
	private static final Logger logger = Logger.getLogger("ComponentPPMLogger");

	public ComponentPPMFileWatcher(Path path) throws IOException {
		this.watcher = FileSystems.getDefault().newWatchService();
		register(path);
		this.dir = path;
	}

	/**
	 * The cast is unchecked, and it is applied only to ENTRY_* events, whose context on the
	 * default file system is a Path.
	 */
	static <T> WatchEvent<T> cast(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}

	private void register(final Path dir) throws IOException {
		dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
	}

	/**
	 * Maps each file handed to the installer to its SHA-256 checksum. It is static and shared with
	 * the public initDirectUploadInstallation, so any caller of that method also fills it.
	 */
	static HashMap<File,String> createdfiles = new HashMap<File, String>();
	/**
	 * Process all events for keys queued to the watcher
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public void processEvents() throws IOException, InterruptedException {
		while (true) {
			// wait for key to be signalled
			WatchKey key;
			try {
				// take blocks until a key is signalled, and an interrupt closes the watcher and
				// ends the loop.
				key = watcher.take();
			} catch (InterruptedException x) {
				watcher.close();
				return;
			}

			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind kind = event.kind();

				// An OVERFLOW event can occur if events are lost or discarded.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}

				if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					try {
						 WatchEvent<Path> ev = cast(event);
						 Path name = ev.context();
						 Path child = dir.resolve(name);
						 File uploadedfile = child.toAbsolutePath().toFile();
						 if(uploadedfile.exists()){
							logger.log(Level.INFO, "Event kind : " + event.kind() + " - File : " + uploadedfile);
						 	if(validateCPPMFileName(uploadedfile)){
								boolean fileimplementationStatus = startCPPMImplementation(uploadedfile,event.kind(),createdfiles);
								// break leaves only this key's event loop. The watcher is already
								// closed, so the reset below returns false and processEvents
								// returns.
								if(fileimplementationStatus == true){
									 break;
								}
								// After a failed or skipped attempt it pauses 30 seconds, and an
								// interrupt here reaches the catch below, which closes the
								// watcher.
								Thread.sleep(30000);
							 } else{
								 logger.log(Level.INFO,"Skipping the File Implementation Process since the uploaded file is not the expected Component PPM file ");
							 }
						 }
					}catch (Exception e){
						if (e instanceof InterruptedException) { watcher.close(); return; }
						logger.log(Level.WARNING, "Exception occurred in ENTRY_CREAT Event", e);
					}
				}
				// Same flow as creation. Here the checksum test in startCPPMImplementation can
				// drop repeated modify events raised for bytes that were already installed.
				if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					try {
						WatchEvent<Path> ev = cast(event);
						Path name = ev.context();
						Path child = dir.resolve(name);
						File uploadedfile = child.toAbsolutePath().toFile();
						if(uploadedfile.exists()){
							logger.log(Level.INFO, "Event kind : " + event.kind() + " - File : " + uploadedfile);
							if(validateCPPMFileName(uploadedfile)){
								boolean fileimplementationStatus = startCPPMImplementation(uploadedfile,event.kind(),createdfiles);
								if(fileimplementationStatus == true){
									break;
								}
								Thread.sleep(30000);
							} else{
								logger.log(Level.INFO,"Skipping the File Implementation Process since the modified file is not the expected Component PPM file ");
							}
						}
					}catch (Exception e){
						if (e instanceof InterruptedException) { watcher.close(); return; }
						logger.log(Level.WARNING, "Exception occurred in ENTRY_MODIFY Event", e);
					}
				}
				if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					// Forget the deleted file and log the event.
					WatchEvent<Path> ev = cast(event);
					Path name = ev.context();
					Path child = dir.resolve(name);
					File deletedfile = child.toAbsolutePath().toFile();
					// Without this removal, a re-upload of identical content could be taken as a
					// duplicate modify event and skipped.
					createdfiles.remove(deletedfile);
					logger.log(Level.INFO, "Event kind : " + event.kind() + " - File : " + deletedfile);
				}
			}

			// IMPORTANT: The key must be reset after processed
			boolean valid = key.reset();
			System.out.println("reset the key");
			// reset returns false once the key is invalid, for example when the directory is gone
			// or the watcher was closed after a successful install.
			if (!valid) {
				break;
			}
		}
	}

	/**
	 * Checks whether the file has been completely written by trying to open it for writing.
	 */
	private static boolean isFileCopied(File uploadedFile){
		RandomAccessFile stream = null;
		try {
			// Opening in "rw" mode fails while the file cannot be opened for writing, for instance
			// while another process still holds it, so success is taken to mean the copy has
			// finished.
			stream = new RandomAccessFile(uploadedFile, "rw");
			logger.log(Level.FINE,"File creation completed successfully ");
			return true;
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Skipping file "+uploadedFile.getName()+" for this iteration due it's not completely written");
			return false;
		}
		finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING,"Exception during closing file "+uploadedFile.getName());
				}
			}
		}
	}


	private boolean startCPPMImplementation(File componentPPMFile,WatchEvent.Kind kind,HashMap createdfiles){
		try {
			boolean filecopied = false;
			// Tries up to 10 times and sleeps 30 seconds after each failure, so it waits about 300
			// seconds at most before filecopied stays false.
			for (int i = 0; i < 10; i++) {
				if (isFileCopied(componentPPMFile)) {
					filecopied = true;
					break;
				}
				TimeUnit.SECONDS.sleep(30);
			}
			boolean isvalidEvent = true;
			String checksum = com.me.devicemanagement.framework.server.util.ChecksumProvider.getInstance().GetSHA256CheckSum(componentPPMFile.getPath());
			 // A modify event is dropped only if the file was copied, is already recorded and has
			 // the recorded checksum. Create events are never dropped by this test.
			 if(filecopied && kind == StandardWatchEventKinds.ENTRY_MODIFY && createdfiles.containsKey(componentPPMFile) && checksum.equals((String)createdfiles.get(componentPPMFile))){
				 isvalidEvent = false;
			 }
			 // Empty files and copy timeouts also take the else branch and log the same
			 // duplicate-event message.
			 if(filecopied && isvalidEvent && componentPPMFile.length() > 0){
				 int status = initDirectUploadInstallation(componentPPMFile,true);
				 // 2001 is the only status treated as success. Only then is the watcher closed and
				 // true returned, so processEvents stops.
				 if(status == 2001){
					 watcher.close();
					 logger.log(Level.INFO,"Component PPM Installation completed successfully.Closed the File-watcher service");
					 return true;
				 }
				 else{
					 return false;
				 }
			 } else{
				 logger.log(Level.INFO,"Skipping the file implementation since duplicate file event is triggered");
				 return false;
			 }
		}
		catch(Exception e){
			if (e instanceof InterruptedException) { Thread.currentThread().interrupt(); }
			logger.log(Level.WARNING,"Exception occured while intiating the component PPm fro directupload path",e);
			return false;
		}
	}

	/**
	 * Accepts the exact configured path, or any file whose base name contains the configured base
	 * name and whose extension is PPM in any case. For example, with a configured comp.ppm, "comp
	 * (1).PPM" passes and "comp.zip" fails. A name without a dot makes substring(0, -1) throw, and
	 * processEvents catches and logs that exception.
	 */
	private boolean validateCPPMFileName(File uploadedFile) throws IOException {
		File componentPPMFile = new File(ComponentPPMUtil.getInstance().componentPPMDirectUploadPath());
		logger.log(Level.INFO,"Component PPM File name for this build  : "+componentPPMFile);
		String uploadedFileName = uploadedFile.getAbsoluteFile().getName();
		String componentPPMFileName = componentPPMFile.getAbsoluteFile().getName();
		int index = uploadedFileName.lastIndexOf('.');
		String uploadedFileNameWithoutExt = uploadedFileName.substring(0, index);
		String componentPPMFileNameWithoutExt = componentPPMFileName.substring(0, componentPPMFileName.lastIndexOf('.'));
		if (!uploadedFile.equals(componentPPMFile)) {
			if(uploadedFileNameWithoutExt.contains(componentPPMFileNameWithoutExt) && uploadedFileName.substring(index+1).equalsIgnoreCase("PPM")){
				return true;
			} else{
				return false;
			}
		} else{
			return true;
		}
	}

	/**
	 * The checksum is stored before installing, so a later modify event for the same content is
	 * skipped. The method then logs event 800002, sets sync server code 3 and passes
	 * skipRetryValidation to the installer.
	 */
	public static int initDirectUploadInstallation(File componentPPMFile,boolean skipRetryValidation){
		createdfiles.put(componentPPMFile,ChecksumProvider.getInstance().GetSHA256CheckSum(componentPPMFile.getPath()));
		DCEventLogUtil.getInstance().addEvent(800002, EventConstant.DC_SYSTEM_USER, null, "ems.general.componentppm.standalone_upload", "", true);
		ComponentPPMUtil.getInstance().setComponentPPMParams("componentppm_sync_server_code", Integer.toString(3));
		return ComponentPPMInstaller.initInstallation(componentPPMFile.getPath(),skipRetryValidation);
	}

}
