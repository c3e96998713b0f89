package lat.nrh.musicayoutube

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Writes `seg` seconds of an 8 kHz tone as `<vid>.wav` in the folder the run gives the engine stand-in. */
fun wav(vid: String, seg: Int): File {
    val muestras = ByteArray(8000 * seg) { (it % 16 * 8).toByte() }
    val f = File(System.getProperty("nattube.medios")!!, "$vid.wav").apply { parentFile.mkdirs() }
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(muestras), AudioFormat(8000f, 8, 1, true, false), muestras.size.toLong()),
        AudioFileFormat.Type.WAVE, f)
    return f
}
