package com.adventnet.sym.webclient.reports;

import java.io.ByteArrayOutputStream;

/**
 * An image (a chart) for a PDF report: its bytes, its alignment (iText Element alignments) and
 * the percentage it is scaled to.
 */
public class DCPdfImageSection {
    public ByteArrayOutputStream imageByteArrayStream;
    public int horizontalAlignment;
    public int verticalAlignment;
    public float imageScalePercentage = 100f;
}
