package com.hw.hanvonpentech;

import java.io.File;
import java.util.concurrent.Callable;

import org.opencv.core.Mat;

/**
 * Saves a Mat through the converter on a pool thread and returns the file path.
 */
public class ImageSaveTask implements Callable<String> {

    private GridConverter converter;
    private Mat image;
    private String path;
    private int quality;
    private boolean release;

    public ImageSaveTask(GridConverter converter, Mat image, String path, int quality) {
        this(converter, image, path, quality, false);
    }

    /**
     * With release true, the Mat is released once it is saved.
     */
    public ImageSaveTask(GridConverter converter, Mat image, String path, int quality, boolean release) {
        this.converter = converter;
        this.image = image;
        this.path = path;
        this.quality = quality;
        this.release = release;
    }

    @Override
    public String call() throws Exception {
        File file = new File(path);
        // Parent folders are made first, so saving into a new folder can work.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        converter.saveMatToFile(image, file, quality);
        // Released only after the save; if the save throws, the Mat is not released. With release
        // true the caller must not use the Mat afterwards.
        if (release) image.release();
        return path;
    }
}
