/*
 * Reads sprite data as one byte stream that continues across resources spr_0, spr_1 and so on,
 * each recordSize bytes long. The constructor reads recordSize and an int offset table from the
 * resource spr_, converts the sprite's global offset into a chunk number and a position inside it,
 * and opens that chunk; read then opens the next chunk whenever the current one is used up. Only
 * the single-byte read is overridden, so bulk reads from InputStream go through it one byte at a
 * time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpriteInputStream extends InputStream {
    public int offset;
    public int chunk;
    public int recordSize;
    public DataInputStream stream;

    public SpriteInputStream(int spriteIndex) throws IOException {
        Class resourceClass = GMIDlet.instance.getClass();
        DataInputStream indexStream = new DataInputStream(resourceClass.getResourceAsStream("spr_"));
        this.recordSize = indexStream.readInt();
        if (spriteIndex >= 0) {
            indexStream.skipBytes(spriteIndex << 2);
            int pos = indexStream.readInt();
            // For example, a recordSize of 4096 and an offset of 10000 give chunk 2 at position
            // 1808.
            this.chunk = pos / this.recordSize;
            this.offset = pos % this.recordSize;
        } else {
            this.offset = 0;
            this.chunk = 0;
        }
        this.stream = new DataInputStream(resourceClass.getResourceAsStream(new StringBuffer().append("spr_").append(this.chunk).toString()));
        this.stream.skipBytes(this.offset);
        indexStream.close();
    }

    private void nextChunk() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("spr_");
        int newChunk = this.chunk + 1;
        this.chunk = newChunk;
        Class resourceClass = GMIDlet.instance.getClass();
        this.stream = new DataInputStream(resourceClass.getResourceAsStream(stringBuffer.append(newChunk).toString()));
        this.offset = 0;
    }

    public int read() throws IOException {
        int result = this.stream.read();
        this.offset++;
        // sprite data is split over fixed-size resource chunks
        if (this.offset == this.recordSize) {
            this.stream.close();
            nextChunk();
        }
        return result;
    }

    public void close() throws IOException {
        this.stream.close();
        this.stream = null;
    }
}
