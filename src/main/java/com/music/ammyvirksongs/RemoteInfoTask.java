package com.music.ammyvirksongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a Shoutcast live stream, at the stream's host and port.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final RemoteInfoDone done;

    RemoteInfoTask(RemoteInfoDone done) {
        this.done = done;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast answers a browser with the page, anyone else with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return TrackMetadata.parse(new String(CacheUtils.readBytes(in, 0), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        done.onTrackMetadataDone(metadata, this);
    }
}
