/*
 * Plays a frame sequence a set number of times: the first play call starts it, later calls advance
 * one frame once that frame's delay has passed, and draw renders the current frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

	public Frame[] frames;//动画的帧
	public int frameIndex;//帧索引
	public boolean playing = false;

	public int repeatCount = 0; // 重复播放次数，0-不播放
	public long lastTime;

	public final synchronized void play(int count) {
		if (!playing) {
			if (count == 0) {
				return;
			}
			this.repeatCount = count;
			playing = true;

			this.frameIndex = 0;
			this.lastTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - this.lastTime < this.frames[frameIndex].delay) {
				return;
			}
			this.lastTime = System.currentTimeMillis();
			// The post-increment tests the old index. With 3 frames, index 2 becomes 3 here. On
			// the final repeat it drops back to 2 so the last frame stays shown.
			if (this.frameIndex++ >= this.frames.length - 1) {
				this.repeatCount--;
				if (this.repeatCount == 0) {
					this.frameIndex--;
					playing = false;
				} else {
					this.frameIndex = 0;
				}
			}
		}
	}

	public final void draw(Graphics g, int x, int y) {
		frames[frameIndex].drawParts(g, x, y);
	}

	public final boolean isFinished() {
		return !this.playing;
	}


	public final long nextFrameBox() {
		int idx = frameIndex + 1 <= this.frames.length - 1 ? frameIndex + 1 : 0;
		return this.frames[idx].box;
	}
}
