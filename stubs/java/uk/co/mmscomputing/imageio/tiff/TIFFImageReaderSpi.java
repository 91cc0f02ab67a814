/*
 * Stand-in for the mmscomputing TIFF reader plug-in, which cannot be had: it hands every call on
 * to the TwelveMonkeys TIFF reader.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

public class TIFFImageReaderSpi extends ImageReaderSpi {
    private final ImageReaderSpi delegate = new com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi();

    public TIFFImageReaderSpi(){
        vendorName = delegate.getVendorName();
        version = delegate.getVersion();
        names = delegate.getFormatNames();
        suffixes = delegate.getFileSuffixes();
        MIMETypes = delegate.getMIMETypes();
        // pluginClassName is copied from the delegate as well, so it names the TwelveMonkeys
        // reader class rather than one in this package.
        pluginClassName = delegate.getPluginClassName();
        inputTypes = delegate.getInputTypes();
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        return delegate.canDecodeInput(source);
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        return delegate.createReaderInstance(extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return delegate.getDescription(locale);
    }
}
