/*
 * Plays a stream link in its own window using an embedded vlcj media player. The first OpenStream
 * call builds the frame, the video canvas, the controls panel, the player and the listeners; later
 * calls reuse the window and only change its title and media. A background thread polls the
 * playback time and writes the video size, frame rate and audio codec into the title. Closing the
 * window removes the global key listener, stops that thread and releases the player and factory,
 * which makes the next OpenStream build everything again.
 */
package com.mivivia.utils.VLCJ;

import com.mivivia.IPTVBoss;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.VideoTrackInfo;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.player.embedded.fullscreen.FullScreenStrategy;
import uk.co.caprica.vlcj.player.embedded.fullscreen.exclusivemode.ExclusiveModeFullScreenStrategy;
import uk.co.caprica.vlcj.waiter.mediaplayer.TimeReachedWaiter;

public class VLCJUtilNew {

	private JFrame mainFrame;
	private Canvas videoSurface;
	private JPanel controlsPanel;
	private MediaPlayerFactory mediaPlayerFactory;
	private EmbeddedMediaPlayer mediaPlayer;
	private String channelName;
	private Thread timeReachedWaiter;
	private AWTEventListener keyListener;
	private int length;
	
	/**
	 * A null mediaPlayer chooses the build branch, both on the first call and after the window has
	 * been closed. In either case any old waiter thread is interrupted and a new one is started
	 * before the link plays.
	 */
	public void OpenStream(String channelName, String link, int length) {
		if (this.mediaPlayer == null) {
			this.videoSurface = new Canvas();
			this.videoSurface.setBackground(Color.black);
			this.videoSurface.setPreferredSize(new Dimension(800, 600));
			this.videoSurface.addMouseListener(new MouseAdapter() {
		        public void mouseClicked(final MouseEvent evt) {
		                // A double-click toggles fullscreen and the controls panel together, so
		                // the controls are hidden while fullscreen is on.
		                if (evt.getClickCount() == 2) {
		                	mediaPlayer.fullScreen().toggle();
		            		controlsPanel.setVisible(!controlsPanel.isVisible());
		                }
		        }
		    });
			// Heavyweight popups are needed so that menus are drawn above the heavyweight Canvas
			// and not hidden behind the video.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			List<String> vlcArgs = new ArrayList<String>();
			vlcArgs.add("--no-snapshot-preview");
			vlcArgs.add("--quiet");
			this.mainFrame = new JFrame(channelName);
			this.channelName = channelName;
			FullScreenStrategy fullScreenStrategy = new ExclusiveModeFullScreenStrategy(this.mainFrame);
			this.mediaPlayerFactory = new MediaPlayerFactory(vlcArgs.toArray(new String[0]));
			this.mediaPlayerFactory.application().setUserAgent(IPTVBoss.getConfig().getUserAgent());
	        this.mediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer();
	        this.mediaPlayer.fullScreen().strategy(fullScreenStrategy);
	        this.mediaPlayer.videoSurface().set(mediaPlayerFactory.videoSurfaces().newVideoSurface(this.videoSurface));
	        //We override these because we want to handle these events
	        this.mediaPlayer.input().enableKeyInputHandling(false);
	        this.mediaPlayer.input().enableMouseInputHandling(false);
	        // Repeat makes the stream start again when playback ends.
	        this.mediaPlayer.controls().setRepeat(true);
	        this.controlsPanel = new PlayerControlsPanel(mediaPlayer);
	        this.mainFrame.setLayout(new BorderLayout());
	        this.mainFrame.setBackground(Color.black);
	        this.mainFrame.add(this.videoSurface, BorderLayout.CENTER);
	        this.mainFrame.add(this.controlsPanel, BorderLayout.SOUTH);
	        
	        this.mainFrame.addWindowListener(new WindowAdapter() {

	            @Override
	            public void windowClosing(WindowEvent evt) {
	                // The global key listener is removed first so that no key event can reach the
	                // player after it has been released.
	                Toolkit.getDefaultToolkit().removeAWTEventListener(keyListener);
	                if (timeReachedWaiter != null) {
	                	// The waiter is interrupted and joined before the player is released, so
	                	// its loop is no longer reading a released player.
	                	timeReachedWaiter.interrupt();
	                	try {
	                		timeReachedWaiter.join();
	                	} catch (InterruptedException e) {
	                		Thread.currentThread().interrupt();
	                	}
	                }
	                if (mediaPlayer != null) {
	                	mediaPlayer.release();
	                	// Setting the fields to null ends the waiter loop condition and tells the
	                	// next OpenStream to build a new player.
	                	mediaPlayer = null;
	                }
	                if (mediaPlayerFactory != null) {
	                	mediaPlayerFactory.release();
	                	mediaPlayerFactory = null;
	                }
	                evt.getWindow().dispose();
	            }
	        });
	        // The listener is registered with the Toolkit, so it sees key events from every
	        // window. F12 works whatever window has focus; the other keys act only when the event
	        // comes from inside mainFrame.
	        this.keyListener = (AWTEvent event) -> {
	        	if (event instanceof KeyEvent) {
	        		KeyEvent keyEvent = (KeyEvent)event;
	        		if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
	        			if (keyEvent.getKeyCode() == KeyEvent.VK_F12) {
		        			this.controlsPanel.setVisible(!controlsPanel.isVisible());
		        			if (mainFrame.getJMenuBar() != null) {
		        				mainFrame.getJMenuBar().setVisible(!mainFrame.getJMenuBar().isVisible());
		        			}
							mainFrame.invalidate();
							mainFrame.validate();
		        		} else if (SwingUtilities.getRoot(keyEvent.getComponent()) != mainFrame) {
		        			return;
		        		} else if (keyEvent.getKeyCode() == KeyEvent.VK_A) {
		        			// A and S shift the audio delay by 50000 microseconds (50 ms) in each
		        			// direction.
		        			this.mediaPlayer.audio().setDelay(this.mediaPlayer.audio().delay() - 50000);
		        		} else if (keyEvent.getKeyCode() == KeyEvent.VK_S) {
		        			this.mediaPlayer.audio().setDelay(this.mediaPlayer.audio().delay() + 50000);
		        		} else if( keyEvent.getKeyCode() == KeyEvent.VK_1) {
		        			// Keys 1, 2 and 3 jump to 60000, 120000 and 180000 ms, that is 1, 2
		        			// and 3 minutes into the stream.
		        			this.mediaPlayer.controls().setTime(60000L);
		        		} else if (keyEvent.getKeyCode() == KeyEvent.VK_2) {
		        			this.mediaPlayer.controls().setTime(120000L);
		        		} else if (keyEvent.getKeyCode() == KeyEvent.VK_3) {
		        			this.mediaPlayer.controls().setTime(180000L);
		        		}
	        		}
	        	}
	        };
	        Toolkit.getDefaultToolkit().addAWTEventListener(this.keyListener, AWTEvent.KEY_EVENT_MASK);
	        this.mainFrame.addComponentListener(new ComponentAdapter() {
	            @Override
	            public void componentResized(ComponentEvent evt) {
	            	// The current size is saved as the preferred size, so that a later pack keeps
	            	// the size the user chose.
	            	videoSurface.setPreferredSize(new Dimension(videoSurface.getWidth(), videoSurface.getHeight()));
	            }
	        });
	        this.mainFrame.setVisible(true);
	        this.mediaPlayer.events().addMediaPlayerEventListener(new TestPlayerMediaPlayerEventListener());
		} else {
			this.channelName = channelName;
			this.mainFrame.setTitle(this.channelName);
		}
		// The old waiter is only interrupted, not joined, before threadWaiter replaces the field.
		if (timeReachedWaiter != null) {
			timeReachedWaiter.interrupt();
		}
		threadWaiter();
		// length is only stored here and returned by getLength.
		this.length = length;
		mediaPlayer.media().play(link);
	}
	
	/**
	 * Each pass waits until the playback time reaches the target (250 ms, then 3250, 6250 and so
	 * on), then updates the title from the first video track. For a frame rate of 50 with a base
	 * of 2, the title shows 25.0FPS. A zero base skips the update. The loop ends when it is
	 * interrupted or when mediaPlayer becomes null.
	 */
	private void threadWaiter() {
		this.timeReachedWaiter = new Thread(() -> {
			try {
				long time = 250L;
				while (this.mediaPlayer != null) {
		        	TimeReachedWaiter waiter = new TimeReachedWaiter(mediaPlayer, time);
					waiter.await();
					List<VideoTrackInfo> videoTracks = this.mediaPlayer.media().info().videoTracks();
					VideoTrackInfo info = videoTracks.isEmpty() ? null : videoTracks.get(0);
					if (info != null && info.frameRateBase() != 0) {
						this.mainFrame.setTitle(this.channelName + " - " + info.width() + " x " + info.height() + " - "
								+ ((double)info.frameRate()) / info.frameRateBase()
								+ "FPS - " + this.mediaPlayer.media().info().audioTracks().get(0).codecDescription());
					}
		            time += 3000;
				}
			} catch (InterruptedException e) {}
		});
		this.timeReachedWaiter.start();
	}
	
	public int getLength() {
		return this.length;
	}
	
	private final class TestPlayerMediaPlayerEventListener extends MediaPlayerEventAdapter {

        @Override
        public void videoOutput(MediaPlayer mediaPlayer, int newCount) {
            // A count of zero means there is no video output, so there is nothing to size.
            if(newCount == 0) {
                return;
            }
            final Dimension dimension = mediaPlayer.video().videoDimension();
            if(dimension != null) {
            	// The canvas is set to the video's own size and the frame is packed around it, on
            	// the Swing event thread.
            	SwingUtilities.invokeLater(() ->{
                	videoSurface.setSize(dimension);
                	mainFrame.pack();
            	});
            }
        }
    }
}
