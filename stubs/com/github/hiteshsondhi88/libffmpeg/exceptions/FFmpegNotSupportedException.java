// Stand-in for FFmpegAndroid's exception for a device that can't run ffmpeg; the host's ffmpeg never throws it.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
