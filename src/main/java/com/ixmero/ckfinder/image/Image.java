/*
 * Decodes an image from a stream, optionally shrinks it and re-encodes it to bytes in a chosen or
 * guessed format. The constructor guesses the MIME type from the stream header and decodes the
 * pixels into bufferedImage. Both resize and writeImageToStream replace that field. The quality
 * set by resize is the compression quality used by every later write.
 */
package com.ixmero.ckfinder.image;

import com.ixmero.ckfinder.exception.CKFinderException;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.tasks.UnsupportedFormatException;
import net.coobird.thumbnailator.util.BufferedImages;

public class Image {

    /**
     * isSupportedFormat matches against these after trimming and lower-casing, so " PNG " passes.
     */
    private static final List<String> supportedImageFormats =
            Arrays.asList("jpg", "jpeg", "gif", "png", "bmp");

    /**
     * Maps three guessed MIME types to ImageIO format names; any other type, including null, falls
     * back to jpg in getOutputFormat.
     */
    private static final Map<String, String> mimeTypeToFormat = new HashMap<String, String>();

    static {
        mimeTypeToFormat.put("image/gif", "gif");
        mimeTypeToFormat.put("image/jpeg", "jpg");
        mimeTypeToFormat.put("image/png", "png");
    }

    private BufferedImage bufferedImage;

    private String mimeType;

    /**
     * Compression quality as a fraction of 1; it stays 0.8 until a resize that actually scales the
     * image changes it.
     */
    private double quality = 0.8;

    public static boolean isSupportedFormat(String ext) {
        if (ext == null) return false;
        return supportedImageFormats.contains(ext.trim().toLowerCase());
    }

    public Image(InputStream inputStream) {
        if (inputStream == null) {
            throw new NullPointerException("Image input stream cannot be null");
        }

        try {
            // BufferedInputStream gives the mark support the type guess needs; the guess resets
            // the stream, so ImageIO still reads from the first byte.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            this.mimeType = URLConnection.guessContentTypeFromStream(bufferedInputStream);
            this.bufferedImage = ImageIO.read(bufferedInputStream);
        } catch (IOException e) {
            throw new CKFinderException("Couldn't create image from stream", e);
        }

        // ImageIO.read returns null rather than throwing when no reader recognises the data, so
        // that case becomes an exception here.
        if (this.bufferedImage == null)  throw new CKFinderException("Couldn't process image stream - data in stream is not a valid image");
    }

    public static Image create(InputStream inputStream) {
        return new Image(inputStream);
    }

    public int getWidth() {
        return this.bufferedImage.getWidth();
    }

    public int getHeight() {
        return this.bufferedImage.getHeight();
    }

    public Image resize(int width, int height, int quality) {
        // Don't resize if the image is already smaller than target size
        if (this.bufferedImage.getWidth() <= width && this.bufferedImage.getHeight() <= height) {
            // Quality is kept as is here: a fresh 100x50 image with target 200x200 and quality 50
            // still writes at 0.8.
            return this;
        }

        // Quality arrives as a percentage, so 75 becomes 0.75.
        this.quality = (double) quality / 100;
        try {
            // Thumbnailator scales to fit inside width x height while keeping proportions: a
            // 400x200 image with target 100x100 becomes 100x50.
            this.bufferedImage =  Thumbnails
                .of(this.bufferedImage)
                .size(width, height)
                .outputQuality(this.quality)
                .asBufferedImage();
            return this;
        } catch (IOException e) {
            throw new CKFinderException("Couldn't resize image", e);
        }
    }

    public Image resize(ImageSize imageSize) {
        return this.resize(imageSize.getWidth(), imageSize.getHeight(), imageSize.getQuality());
    }

    public byte[] getBytes(String outputFormat) throws IOException{
        // Accepts a MIME type or a format name: "image/png" becomes "png", while "bmp" passes
        // through unchanged.
        if (mimeTypeToFormat.containsKey(outputFormat)) {
          outputFormat = mimeTypeToFormat.get(outputFormat);
        }
        return this.writeImageToStream(outputFormat).toByteArray();
    }

    public byte[] getBytes() throws IOException {
        return this.getBytes(getOutputFormat());
    }

    public InputStream getInputStream(String format) throws IOException {
        return new ByteArrayInputStream(this.getBytes(format));
    }

    public InputStream getInputStream() throws IOException {
        return this.getInputStream(getOutputFormat());
    }

    /**
     * A GIF source is written back as GIF, and an unrecognised source is written as JPEG.
     */
    private String getOutputFormat() {
        if (mimeTypeToFormat.containsKey(this.mimeType)) {
            return mimeTypeToFormat.get(this.mimeType);
        }
        return "jpg";
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public ByteArrayOutputStream writeImageToStream(String outputFormat) throws IOException {
        if (outputFormat == null) {
            throw new IllegalStateException ("Output format has not been set.");
        } 

        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(outputFormat);
        if (!writers.hasNext()) {
            throw new UnsupportedFormatException(outputFormat, "No suitable ImageWriter found for " + outputFormat + ".");
        }

        ImageWriter writer = writers.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();

        // For compressing writers such as JPEG, explicit mode applies this.quality with the
        // writer's first compression type; other writers ignore quality.
        if (writeParam.canWriteCompressed()) {
            String[] supportedCompressionTypes = writeParam.getCompressionTypes();
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionType(supportedCompressionTypes[0]);
            writeParam.setCompressionQuality((float)this.quality);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(byteArrayOutputStream);
        // These formats are written from an RGB copy without alpha. The copy replaces
        // bufferedImage, so later writes in any format also lack transparency.
        List<String> preprocessFormats = Arrays.asList("jpg", "jpeg", "bmp");
        if (preprocessFormats.contains(outputFormat.toLowerCase())) {
            bufferedImage = BufferedImages.copy(bufferedImage, BufferedImage.TYPE_INT_RGB);
        }

        writer.setOutput(ios);
        writer.write(null, new IIOImage(bufferedImage, null, null), writeParam);
        // Disposing the writer and closing the ImageOutputStream flushes pending data into
        // byteArrayOutputStream before it is returned.
        writer.dispose();
        ios.close();

        return byteArrayOutputStream;
    }

    /**
     * Calculate width height of image size depending on max len and actual size.
     *
     * @param  iMaxWidth    max width
     * @param  iMaxHeight   max height
     * @param  iActualWidth actual image width
     * @param  iActualHeight actual image height
     */
    public static ImageSize calculateAspectRatio(
            int iMaxWidth, int iMaxHeight, int iActualWidth, int iActualHeight, boolean bForceSize) {
        // Starts from the max size and adjusts one side. ImageSize setters store absolute values
        // and leave quality at 80.
        ImageSize size = new ImageSize().setWidth(iMaxWidth).setHeight(iMaxHeight);
        float iFactorX = (float)iMaxWidth / (float)iActualWidth;
        float iFactorY = (float)iMaxHeight / (float)iActualHeight;

        // If the factors are equal, including both being 1, the max size is returned unchanged,
        // since it already has the source's proportions.
        if (iFactorX != 1 || iFactorY != 1) {
            if (bForceSize) {
                // Forced: the larger factor wins, so the result covers the box. For max 100x100
                // and actual 400x200, the factors are 0.25 and 0.5, so width becomes
                // round(400*0.5)=200 and the size is 200x100.
                if (iFactorX > iFactorY) {
                    size.setHeight(Math.round(iActualHeight * iFactorX));
                } else if (iFactorX < iFactorY) {
                    size.setWidth(Math.round(iActualWidth * iFactorY));
                }
            } else {
                // Otherwise the smaller factor wins, so the result fits inside. The same case
                // gives 100x50. A 1000x2 image gives height round(2*0.1)=0, which is raised to 1
                // below.
                if (iFactorX < iFactorY) {
                    size.setHeight(Math.round(iActualHeight * iFactorX));
                } else if (iFactorX > iFactorY) {
                    size.setWidth(Math.round(iActualWidth * iFactorY));
                }
            }
        }

        // Interpolation errors may make one of the dimensions equal to 0.
        // In this case, the dimension should be equal to 1.
        if (size.getHeight() <= 0) {
            size.setHeight(1);
        }

        if (size.getWidth() <= 0) {
            size.setWidth(1);
        }
        return size;
    }

    /**
     * Calculate width height of image size depending on max len and actual size.
     *
     * @param  iMaxWidth    max width
     * @param  iMaxHeight   max height
     * @param  iActualWidth actual image width
     * @param  iActualHeight actual image height
     */
    public static ImageSize calculateAspectRatio(int iMaxWidth, int iMaxHeight, int iActualWidth, int iActualHeight) {
        // Defaults to fitting inside the box rather than covering it.
        return calculateAspectRatio(iMaxWidth, iMaxHeight, iActualWidth, iActualHeight, false);
    }

    public ImageSize getSize() {
        // Quality comes back as a percentage, rounded, e.g. 0.8 gives 80.
        return (new ImageSize())
                .setWidth(this.getWidth())
                .setHeight(this.getHeight())
                .setQuality((int) Math.round(this.quality * 100));
    }
}
