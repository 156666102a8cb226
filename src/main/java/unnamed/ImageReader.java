/*
 * Walks the frames of an image reply (999, type 1). Several frames are PNG files laid end to
 * end; each frame runs from the PNG signature to the end of its IEND chunk. Data that does not
 * start with the PNG signature (a JPEG, a GIF) is one frame, all of it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageReader {
    private byte[] data;
    private int start; // first byte of the current frame
    private int end;   // one past its last byte

    public ImageReader(byte[] data) {
        this.data = data;
        findEnd();
    }

    public boolean hasMore() {
        return start < end;
    }

    public Image readImage() {
        return Image.createImage(data, start, end - start);
    }

    public void next() {
        start = end;
        findEnd();
    }

    public void close() {
        data = null;
    }

    // Finds the end of the frame at start: past the IEND chunk of a PNG, else the end of the data.
    private void findEnd() {
        end = data.length;
        if (start + 8 > end || data[start] != (byte) 0x89 || data[start + 1] != 'P' || data[start + 2] != 'N' || data[start + 3] != 'G') {
            return;
        }
        int p = start + 8;
        while (p + 8 <= data.length) {
            // chunk: int length, 4-byte type, data, 4-byte CRC
            int length = ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16) | ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
            boolean last = data[p + 4] == 'I' && data[p + 5] == 'E' && data[p + 6] == 'N' && data[p + 7] == 'D';
            if (length < 0 || length > data.length - p) {
                return;
            }
            p += length + 12;
            if (last) {
                end = p < data.length ? p : data.length;
                return;
            }
        }
    }
}
