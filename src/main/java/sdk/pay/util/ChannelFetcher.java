/*
 * Reads a channel name from a classpath resource and hands it to the listener on the calling
 * thread; the listener is always called, even after a read error.
 */
package sdk.pay.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 渠道名: 安装包 META-INF/channel 文件的第一行 (渠道打包时写入), 没有则为 official
 */
public class ChannelFetcher {
    static final String DEFAULT_CHANNEL = "official";

    public interface ChannelListener {
        void onChannelName(String cName);
    }

    public void fetch(ChannelListener listener) {
        String name = null;
        InputStream in = ChannelFetcher.class.getClassLoader().getResourceAsStream("META-INF/channel");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                name = reader.readLine();
            } catch (Exception e) {
                Logger.error("ChannelFetcher " + e.getMessage());
            }
        }
        // Only the first line counts and it is trimmed, so "  beta " gives "beta"; a blank line
        // falls back like a missing file.
        listener.onChannelName(name == null || name.trim().isEmpty() ? DEFAULT_CHANNEL : name.trim());
    }
}
