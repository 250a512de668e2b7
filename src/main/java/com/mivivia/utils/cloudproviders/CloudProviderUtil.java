/*
 * Declares the operations a cloud storage backend supplies: authorizing with an app key and
 * secret, uploading a file and recording its links on a layout or user, listing a folder,
 * downloading, and deleting.
 */
package com.mivivia.utils.cloudproviders;

import com.mivivia.layouts.Layout;
import com.mivivia.sources.User;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.layout.StackPane;

public abstract class CloudProviderUtil {

    public abstract void getToken(String appKey, String appSecret, StackPane panel);
    public abstract void uploadFile(File file, String path, String fileName, Layout layout, User user);
    public abstract ArrayList<String> getFilesList(String path);
    public abstract boolean downloadFile(String location, String outputLoc);
    public abstract void deleteFile(String location);
}
