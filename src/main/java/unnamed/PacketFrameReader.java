package unnamed;

import java.nio.ByteBuffer;

/**
 * Đây là abstract class dùng để parse packet frame từ data là ByteBuffer được nhận về từ
 * socket. Sau đó sẽ gọi đến method handleFrame() để method này xử lý tiếp.
 *
 */
public abstract class PacketFrameReader {

    /**
     * Method dùng để parse data từ server gửi về.
     * 8 bytes đầu là header, sau đó tùy vào kích thước của content mà có thể có từ 0 - n (0 <= n).
     *
     * @param socket connection - socket được nhận về data
     * @param buffer ByteBuffer của SocketChannel record được gọi để xử lý. Buffer này có thể
     * chưa đủ một packet, khi đó phần data còn dư được giữ lại trong buffer để xử lý ở lần đọc sau
     */
    public final void parseFrames(SocketConnection socket, ByteBuffer buffer) {
        // check if we can read some frames
        while (buffer.remaining() > 0) {
            // check if remaining size is smaller than frame header size (8 bytes)
            if (buffer.remaining() < 8) {
                // Fewer than 8 bytes cannot hold a full header. Stop here and leave them in the
                // buffer for the next read.
                break;
            }
            // Mark the frame start so a frame whose content has not fully arrived can be rewound
            // and read again later.
            buffer.mark();
            // 2 bytes đầu là header, tạm thời ko quan tâm
            byte[] header = new byte[2];
            buffer.get(header);
            // 4 bytes tiếp theo sẽ là kích thước của content
            int contentSize = buffer.getInt();
            // 2 bytes cuối dùng để xác định loại data đến từ server gửi về
            short cmd = buffer.getShort();
            ResponseData rd = new ResponseData(cmd);
            // A size of 0 hands the frame on with only cmd set, and content stays unset.
            if (contentSize > 0) {
                // check if there will be contentSize bytes in the buffer
                if (buffer.remaining() < contentSize) {
                    // Rewind to the mark so the whole header is read again once the rest arrives.
                    // Consuming it here would shift every later frame.
                    buffer.reset();
                    break;
                } else {
                    // Get the data to handle
                    byte[] res = new byte[contentSize];
                    buffer.get(res);
                    rd.content = res;
                    rd.contentLength = contentSize;
                }
            }
            // Called once per complete frame, in arrival order. The loop then carries on with any
            // further frames in the same buffer.
            handleFrame(rd, socket);
        }
    }

    /**
     * Method dùng để xử lý data packet được nhận về từ server. Sau khi gọi parseFrames()
     *
     * @param rd ResponseData - dữ liệu đã được parsed từ packet
     * @param socket connection - socket record dữ liệu
     */
    public abstract void handleFrame(ResponseData rd, SocketConnection socket);

    /**
     * Method dùng để xử lý socket disconnected
     *
     * @param socket connection - socket record bị ngắt kết nối
     */
    public abstract void onDisconnected(SocketConnection socket);

    /**
     * Method dùng để xử lý khi certificate không hợp lệ
     */
    public abstract void onCertificateInvalid();
}
