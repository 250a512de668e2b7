/*
 * Loads a channel logo over HTTP and shows it in an ImageView, with a placeholder image used on
 * failure. One instance tracks one request. isLoading reports whether it is still running, and
 * cancelDownload aborts it and stops any further image updates.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Channel;

import java.io.BufferedInputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ImageDownloader {

    private HttpGet get;
    private boolean cancelled = false;

    public void downloadImage(String url, ImageView logo, Channel channel, Image notFound) {
        try {
            // The same 6000 ms limit applies to getting a pooled connection, connecting and
            // waiting on the socket.
            int timeOut = 6000;
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeOut)
                    .setConnectTimeout(timeOut)
                    .setSocketTimeout(timeOut)
                    .setCookieSpec(CookieSpecs.STANDARD)
                    .build();
            get = new HttpGet(url.trim());
            get.setConfig(requestConfig);
            // The client and response are closed by try-with-resources when the block ends.
            try (CloseableHttpClient httpClient = HttpClients.custom().setUserAgent("Chrome/86.0.4240.183")
                    .build();
                 CloseableHttpResponse response = httpClient.execute(get)) {
                HttpEntity entity = response.getEntity();
                Image image = null;
                if (entity != null) {
                    BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                    image = new Image(bis);
                    bis.close();
                }
                if (image != null && !cancelled) {
                    if (IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
                        // The image is set only if the layout editor is still open and its
                        // selected channel is still this one. This keeps a slow response for an
                        // earlier selection from replacing the current logo.
                        if (IPTVBoss.getSourceManager().getChannel(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItem()).equals(channel)) {
                            // JavaFX reports a bad or undecodable image through isError instead of
                            // throwing, so that case shows the placeholder.
                            if (!image.isError()) {
                                logo.setImage(image);
                            } else if (!cancelled) {
                                logo.setImage(notFound);
                            }
                        }
                    }
                }
            }
            get = null;
        } catch (NullPointerException | IOException | IllegalArgumentException e) {
            // Errors are not reported; the placeholder image is shown instead
            get = null;
            if (!cancelled) {
                logo.setImage(notFound);
            }
        }
    }

    public boolean isLoading() {
        return get != null;
    }

    /**
     * The cancelled flag is never reset, so after a cancel this instance does not set any image
     * again.
     */
    public void cancelDownload() {
        cancelled = true;
        get.abort();
    }
}
