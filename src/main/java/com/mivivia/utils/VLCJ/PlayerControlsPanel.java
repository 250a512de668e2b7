/*
 * Builds a row of Swing controls that drive the vlcj MediaPlayer given to the constructor. The
 * play/pause button asks the player whether it is playing and then pauses or plays it, the stop
 * button stops it, and the slider sets the volume on each change.
 */
package com.mivivia.utils.VLCJ;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import uk.co.caprica.vlcj.player.base.MediaPlayer;

/**
 * The controls under the player window: play/pause, stop and volume.
 */
public class PlayerControlsPanel extends JPanel {

    public PlayerControlsPanel(MediaPlayer mediaPlayer) {
        JButton pauseButton = new JButton("Play/Pause");
        pauseButton.addActionListener(e -> {
            if (mediaPlayer.status().isPlaying()) {
                mediaPlayer.controls().pause();
            } else {
                mediaPlayer.controls().play();
            }
        });
        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener(e -> mediaPlayer.controls().stop());
        // The range is 0 to 200 and starts at 100. Any value above 100 goes unchanged to
        // setVolume.
        JSlider volumeSlider = new JSlider(0, 200, 100);
        volumeSlider.addChangeListener(e -> mediaPlayer.audio().setVolume(volumeSlider.getValue()));
        add(pauseButton);
        add(stopButton);
        add(new JLabel("Volume"));
        add(volumeSlider);
    }
}
