/*
 * Replacement for the Speex voice player of the com.gauss.recorder library, which cannot be had:
 * decodes the Ogg Speex file with JSpeex (Debian libjspeex-java) and plays the PCM through an
 * AudioTrack, on a background thread.
 */
package com.gauss.recorder;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.xiph.speex.spi.SpeexAudioFileReader;
import org.xiph.speex.spi.SpeexFormatConvertionProvider;

public class SpeexPlayer {

	private String path;

	public SpeexPlayer(String path) {
		this.path = path;
	}

	public void startPlay() {
		new Thread() {
			@Override
			public void run() {
				try {
					AudioInputStream spx = new SpeexAudioFileReader().getAudioInputStream(new File(path));
					AudioFormat format = spx.getFormat();
					AudioInputStream pcm = new SpeexFormatConvertionProvider().getAudioInputStream(
							new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), spx);
					int rate = (int) format.getSampleRate();
					int channels = format.getChannels() == 2 ? android.media.AudioFormat.CHANNEL_OUT_STEREO
							: android.media.AudioFormat.CHANNEL_OUT_MONO;
					int size = AudioTrack.getMinBufferSize(rate, channels, android.media.AudioFormat.ENCODING_PCM_16BIT);
					AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
							android.media.AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					track.play();
					byte[] buffer = new byte[size];
					int n;
					while ((n = pcm.read(buffer)) > 0) {
						track.write(buffer, 0, n);
					}
					pcm.close();
					track.stop();
					track.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
