/*
 * Stand-in for the mmscomputing TIFF writer plug-in, which cannot be had: it hands every call on
 * to the TwelveMonkeys TIFF writer.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class TIFFImageWriterSpi extends ImageWriterSpi {
    private final ImageWriterSpi delegate = new com.twelvemonkeys.imageio.plugins.tiff.TIFFImageWriterSpi();

    public TIFFImageWriterSpi(){
        vendorName = delegate.getVendorName();
        version = delegate.getVersion();
        names = delegate.getFormatNames();
        suffixes = delegate.getFileSuffixes();
        MIMETypes = delegate.getMIMETypes();
        // pluginClassName is copied from the delegate as well, so it names the TwelveMonkeys
        // writer class rather than one in this package.
        pluginClassName = delegate.getPluginClassName();
        outputTypes = delegate.getOutputTypes();
    }

    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        return delegate.canEncodeImage(type);
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException {
        return delegate.createWriterInstance(extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return delegate.getDescription(locale);
    }
}
