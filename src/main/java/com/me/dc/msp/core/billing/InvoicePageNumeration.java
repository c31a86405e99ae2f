package com.me.dc.msp.core.billing;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.DCPDFTheme;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvoicePageNumeration extends PdfPageEventHelper
{

    private static Logger logger = Logger.getLogger(InvoicePageNumeration.class.getName());
    private BaseFont basefont = PDFUtil.getBaseFontForLocale();
    private static DCPDFTheme theme = new DCPDFTheme();
    /**
     * Size 10, plain style, with a fixed colour given as a packed RGB value.
     */
    public Font copyright_text = new Font(this.basefont, 10.0F, 0, new Color(10790052));
    private String copyrightText;
    private PdfTemplate total;

    InvoicePageNumeration()
    {
        try
        {
            copyrightText = SyMUtil.getSyMParameter("COPYRIGHT_TEXT");
            if (copyrightText == null || copyrightText.isEmpty())
            {
                copyrightText = I18N.getMsg("dc.msp.billing.powered_by_me", new Object[0]);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "InvoicePageNumeration - I18N Exception on initializing...", e);
        }
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document)
    {
        // Reserves a 30 by 12 point area that all footers point to before the page count is known.
        this.total = writer.getDirectContent().createTemplate(30.0F, 12.0F);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfPTable table = new PdfPTable(3);
        try
        {
            theme.includeFonts();
            // Relative widths of 24:24:2 give each text column 48% and the count cell 4%; on a 500
            // point wide table that is 240, 240 and 20 points.
            table.setWidths(new int[]
            {
                24, 24, 2
            });
            table.getDefaultCell().setFixedHeight(10.0F);
            table.getDefaultCell().setBorder(1);

            PdfPCell cell = new PdfPCell();
            // Clearing every border and then giving the top a width of 1 draws just a rule above
            // the footer text.
            cell.setBorder(0);
            cell.setBorderWidthTop(1.0F);
            cell.setHorizontalAlignment(0);
            Phrase copyrightPhrase = new Phrase();
            copyrightPhrase.setFont(this.copyright_text);
            copyrightPhrase.add(theme.getSelector().process(this.copyrightText));
            cell.setPhrase(copyrightPhrase);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(0);
            cell.setBorderWidthTop(1.0F);
            cell.setHorizontalAlignment(2);
            Phrase pageNoPhrase = new Phrase();
            pageNoPhrase.setFont(this.copyright_text);
            // The message is given the current page number; the template cell to its right
            // supplies the total.
            pageNoPhrase.add(theme.getSelector().process(I18N.getMsg("dc.msp.billing.invoice_page_of", new Object[]
            {
                Integer.valueOf(writer.getPageNumber())
            })));
            cell.setPhrase(pageNoPhrase);
            table.addCell(cell);

            // Wrapping the template as an image lets text drawn into it later, at close, show up
            // on pages already written.
            cell = new PdfPCell(Image.getInstance(this.total));
            cell.setBorder(0);
            cell.setBorderWidthTop(1.0F);
            table.addCell(cell);

            // The table spans the text area between the margins. It is written from row 0 to the
            // end, with its top 12 points below the bottom margin line, so the footer sits inside
            // the margin.
            table.setTotalWidth(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin());
            table.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin() - 12.0F, writer.getDirectContent());
        }
        catch (DocumentException de)
        {
            // On any failure the page is still emitted, just without a footer.
            logger.log(Level.WARNING, "InvoicePageNumeration - DocumentException : ", de);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "InvoicePageNumeration - Exception : ", ex);
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document)
    {
        Phrase pageNoPhrase = new Phrase();
        pageNoPhrase.setFont(this.copyright_text);
        // At close the writer has already moved past the last page, so one is subtracted; a 3-page
        // invoice reports 4 here and the template shows 3.
        pageNoPhrase.add(theme.getSelector().process(String.valueOf(writer.getPageNumber() - 1)));
        // Writes the count left-aligned at x 2, y 0 inside the template, without rotation.
        ColumnText.showTextAligned(this.total, 0,
                pageNoPhrase,
                2.0F, 0.0F, 0.0F);
    }
}
