/*
 * Sets a song as the device's default ringtone, either by copying its cached mp3 into the ringtone
 * folder or by downloading it into a resumable .tmp.mp3 file, and then registering the finished
 * file with MediaStore. One shared instance holds the working file and the progress counters that
 * the background tasks read and write. setRingtone resets that state, and its background step
 * chooses between copying and downloading. Its onPostExecute then either registers the copy and
 * shows a toast, or hands the open temp file to downloadSong. setFileAsRingtone reads the file
 * field, so it must run only after file points at the finished mp3. isDownloading is raised when a
 * request starts and is cleared when that request finishes or fails.
 */
package ru.draralix.common;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

import ru.draralix.android.R;
import ru.draralix.android.TTApplication;
import ru.draralix.api.RequestUtils;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class RingtoneUtils {
	/**
	 * Created lazily on the first getSharedInstance call and reused afterwards, so all requests
	 * share the fields below.
	 */
	private static RingtoneUtils sharedInsance = null;
	
	private boolean isDownloading = false;
	
	/**
	 * Both counters are -1 until a download response arrives; downloadSong then sets them from the
	 * response and advances downloadedSize per chunk.
	 */
	private long totalSize = -1;
	private long downloadedSize = -1;
	/**
	 * Working file shared by the tasks: the copied mp3, the temp download, the renamed download,
	 * or a local song path; setFileAsRingtone registers whatever it points at.
	 */
	private File file = null;
	
	public static RingtoneUtils getSharedInstance() {
		if (sharedInsance == null) {
			sharedInsance = new RingtoneUtils();
		}
		
		return sharedInsance;
	}
	
	@SuppressWarnings("unchecked")
	public void setRingtone(final String songId) {
		isDownloading = true;
		
		// Cleared on every request so progress and file from a previous song are never read for
		// this one.
		totalSize = -1;
		downloadedSize = -1;
		file = null;
		
		new ConcurrentAsyncTask<Void, Void, Void>() {			
			TTSong song = null;
			
			boolean songExistInCache = false;
			boolean shouldDownload = false;
			
			RandomAccessFile raf = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Dao<TTSong, String> songDao = TTDatabaseHelper.getSharedInstance().getSongDao();
					
					song = songDao.queryForId(songId);
				} catch (SQLException e) {
					Utils.reportError(e, false);
					e.printStackTrace();
				}
				
				if (song != null) {
					// This local shadows the field and only holds the byte count already in the
					// temp file; the shared progress field is left at -1 here.
					long downloadedSize;
					
					String ringtonePath = Utils.getRingtonePath();
					
					File ringtonesDir = new File(ringtonePath);
					// If the folder can be neither found nor created, neither flag is set and
					// onPostExecute only clears isDownloading.
					if (ringtonesDir.exists() || ringtonesDir.mkdirs()) {
						File totalFile = new File(Utils.getCachePath(), song.id + ".mp3");
						
						// A full copy cached under the song id is reused instead of downloading
						// again.
						if (totalFile.exists()) {
							songExistInCache = true;
							
							file = new File(ringtonePath, getFileName(song) + ".mp3");
							
							FileChannel inChannel = null;
							FileChannel outChannel = null;
							
							try {
								inChannel = new FileInputStream(totalFile).getChannel();
								outChannel = new FileOutputStream(file).getChannel();
								
								inChannel.transferTo(0, inChannel.size(), outChannel);
							} catch (Exception e) {
								Utils.reportError(e, false);
								e.printStackTrace();
								
								// With the flag cleared and shouldDownload still false,
								// onPostExecute neither registers nor downloads, it only clears
								// isDownloading.
								songExistInCache = false;
							} finally {
								if (inChannel != null) {
						            try { 
						            	inChannel.close(); 
						            } catch (IOException e) { 
						            	Utils.reportError(e, false);
						            	e.printStackTrace();
						            }
						        }
						        if (outChannel != null) {
						            try { 
						            	outChannel.close(); 
						            } catch (IOException e) { 
						            	Utils.reportError(e, false);
						            	e.printStackTrace();
						            }
						        }
							}
						} else {
							shouldDownload = true;
							
							// A temp file left by an earlier attempt keeps its bytes; for example,
							// a 300000-byte leftover makes the seek below land at 300000, so
							// writing resumes there.
							file = new File(ringtonePath, getFileName(song) + ".tmp.mp3");
							downloadedSize = file.length();
							
							try {
								// Opened here but closed by downloadSong in its finally block,
								// which takes ownership of it.
								raf = new RandomAccessFile(file, "rw");
		                        raf.seek(downloadedSize);
							} catch (IOException e) {
								Utils.reportError(e, false);
								e.printStackTrace();
							}
						}
					}
				}
			
				return null;
			}
			
			// Three outcomes: register the cached copy, start the download, or just clear the busy
			// flag when the song was not found or the copy failed.
			protected void onPostExecute(Void result) {
				if (songExistInCache) {
					setFileAsRingtone(song);
					
					showToast();
				} else {
					if (shouldDownload) {
						downloadSong(raf, song);
					} else {
						isDownloading = false;
					}
				}
			};
		}.run();
	}
	
	@SuppressWarnings("unchecked")
	public void setLocalRingtone(final TTLocalSong localSong) {
		isDownloading = true;
				
		new ConcurrentAsyncTask<Void, Void, Void>() {			
			@Override
			protected Void doInBackground(Void... params) {
				file = null;
				
				// file is never null after this assignment; the path's existence is not checked,
				// so the else branch below is not reached from here.
				file = new File(localSong.path);
			
				return null;
			}
			
			protected void onPostExecute(Void result) {
				if (file != null) {
					setFileAsRingtone(localSong);
					
					showToast();
				} else {
					isDownloading = false;
				}
			};
		}.run();
	}
	
	private String getFileName(final TTSong song) {
		// Builds "artist - title" with path separators turned into underscores so the name stays
		// inside one folder, e.g. artist "AC/DC", title "T" gives "AC_DC - T".
		return new StringBuilder(song.artist).append(" - ").append(song.title).toString().replace(File.separatorChar, '_');
	}
	
	@SuppressWarnings("unchecked")
	private void downloadSong(final RandomAccessFile raf, final TTSong song) {
		ConcurrentAsyncTask<Void, Void, Void> task = new ConcurrentAsyncTask<Void, Void, Void>() {
			boolean shouldShowToast = false;
			
			@Override
			protected Void doInBackground(Void... paramArrayOfParams) {
				String authCookie = RequestUtils.getInstance().getAuthCookie();
				HttpURLConnection c = null;
				
				try {
					raf.length();
		            
		            String downloadUrl = song.getDownloadUrl();
		            
		            // Each pass opens a connection to the current URL; a 302 or 307 with a
		            // Location header swaps the URL and loops, any other accepted code reads the
		            // body and breaks.
		            while(true) {
		            	URL u = new URL(downloadUrl);
		                c = (HttpURLConnection)u.openConnection();
		                c.setConnectTimeout(30 * 1000);
		                c.setReadTimeout(30 * 1000);
		                c.setUseCaches(false);
		                
		                // The auth cookie is sent only to URLs containing that host string.
		                if (downloadUrl.contains("http://audio-host.example/")) {
							c.setRequestProperty("Cookie", authCookie);
		                }
		                
		                // Resumes from the bytes already on disk: with 300000 bytes stored the
		                // request asks for "bytes=300000-".
		                long startPoint = raf.length();
		                if (startPoint > 0) {
		                    c.setRequestProperty("Range", "bytes=" + startPoint + "-");                    
		                }
		                
		                c.setRequestMethod("GET");
		                c.connect();   
		                
		                int responseCode = c.getResponseCode();
		                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == 302 || responseCode == 307) {
		                	if (responseCode == 302 || responseCode == 307) {
                    			downloadUrl = c.getHeaderField("location");
                    			
                    			// Without a redirect target the response body itself is read
                    			if (downloadUrl != null && downloadUrl.length() != 0) {
                    				continue;
                    			}
		                	} else if (responseCode == HttpURLConnection.HTTP_OK) {
		                        // A 200 reply carries the whole file, so the partial bytes are
		                        // dropped and writing restarts at offset 0.
		                        raf.seek(0);
		                        raf.setLength(0);
		                    }
		                    
	                    	int remainingSize = c.getContentLength();
	                    	
		                    // For a 206 reply the content length counts only the remaining bytes,
		                    // e.g. 200000 remaining after a 300000-byte start gives a total of
		                    // 500000.
		                    totalSize = remainingSize + startPoint;
		                    downloadedSize = startPoint;
		                    
		                    InputStream is = c.getInputStream();
		                    
		                    byte[] data = new byte[65536];					                    
		                    int count;
		                    
		                    // Writes at the file pointer, which is at the end after the earlier
		                    // seek or at 0 after truncation.
		                    while((count = is.read(data)) != -1) {
		                    	raf.write(data, 0, count);
		                    	
		                    	downloadedSize += count;
		                    }
		                    
		                    break;
		                } else {
		                	// Any other status is thrown, caught below, reported, and ends with
		                	// isDownloading cleared.
		                	throw new Exception(u.toString() + " returned " + responseCode);
		                }
		            }
					
					// Only a complete download is renamed to the final .mp3 and registered; a
					// short one leaves the .tmp.mp3 on disk for a later resume.
					if (totalSize == downloadedSize) {
						File downloadedSong = new File(Utils.getRingtonePath(), getFileName(song) + ".mp3");
						
						file.renameTo(downloadedSong);
						
						file = downloadedSong;
						
						shouldShowToast = true;
						
						// Registered from the background step; the toast waits for onPostExecute
						// through shouldShowToast because it must be shown after the task
						// finishes.
						setFileAsRingtone(song);
					} else {
						isDownloading = false;
					}
				} catch (Exception e) {
					Utils.reportError(e, false);
					e.printStackTrace();
		            
					isDownloading = false;
				} finally {
					// disconnecting
					if (c != null) {
						// Runs on every outcome, so the connection and the temp file are released
						// even after a failure.
						c.disconnect();
					}
					
		            try {
		                if (raf != null) {
		                	raf.close();
		                }
		            } catch (IOException e) {
		    			Utils.reportError(e, false);
		            	e.printStackTrace();
		            }
				}
				
				return null;
			}
			
			protected void onPostExecute(Void result) {
				if (shouldShowToast) {
					showToast();
				}
				
				super.onPostExecute(result);
			};
		};
		
		task.run();
	}
	
	/**
	 * Describes the current file as a ringtone-only audio entry, using the song's artist and
	 * duration, then makes the inserted row the default ringtone and clears the busy flag.
	 */
	private void setFileAsRingtone(final TTSong song) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, song.artist);
		values.put(MediaStore.Audio.Media.DURATION, song.duration);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Removing rows with the same path first keeps repeated requests for one file from piling
		// up duplicate MediaStore entries.
		TTApplication.getAppContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		Uri newUri = TTApplication.getAppContext().getContentResolver().insert(uri, values);
		
		RingtoneManager.setActualDefaultRingtoneUri(TTApplication.getAppContext(), RingtoneManager.TYPE_RINGTONE, newUri);
		
		isDownloading = false;
	}

	public boolean isDownloading() {		
		return isDownloading;
	}
	
	private void showToast() {
		LayoutInflater li = (LayoutInflater) TTApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the app's custom toast layout and fills it with the success message.
		TextView v = (TextView) li.inflate(R.layout._new_toast_light, null);
		v.setText(TTApplication.R().getString(R.string.j__android__PlayerActivity__ringtone_successfully_set));
		
		Toast toast = new Toast(TTApplication.getAppContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	}
}
