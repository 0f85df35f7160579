package fr.jalronor.blockedit.client.draw;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

// SVG reader: renders the file with the jsvg library at the SVG's own size (width/height, else viewBox)
// onto a transparent ARGB image.
final class SvgRasterizer {
    private SvgRasterizer() {
    }

    static BufferedImage read(Path path) throws IOException {
        SVGDocument doc;
        // Opened here so that a missing file gives its own IOException; jsvg logs and returns null on bad XML.
        try (InputStream in = Files.newInputStream(path)) {
            doc = new SVGLoader().load(in, path.toUri(), LoaderContext.builder().build());
        }
        if (doc == null) throw new IOException("SVG illisible");
        FloatSize size = doc.size();
        int w = (int) Math.ceil(size.width);
        int h = (int) Math.ceil(size.height);
        if (w <= 0 || h <= 0) throw new IOException("SVG sans taille");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            doc.render(null, g);
        } catch (RuntimeException e) {
            throw new IOException("SVG illisible : " + e.getMessage(), e);
        } finally {
            g.dispose();
        }
        return img;
    }
}
