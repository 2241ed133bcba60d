package com.brinorix.mi.charting;

import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.general.PieDataset;

/**
 * Cette classe herite du PiePlot et permet
 * d'ajouter une image subsituant l'affichage standard
 * et correspondant aux proportions de la distribution
 * des valeurs du dataset sous jacent.
 */
public class ImageProportionPlot extends PiePlot
{
    /** L'image */
    private BufferedImage sourceImage;
    /** Somme des portions de l'image a dessiner */
    private double totalValue = -1;
    /** La couleur utilisee si le dataset ne correspond pas au total de l'image */
    private Color unusedColor;

    /** Indique si l'image est horizontale ou verticale */
    private boolean horizontal = true;
    /** Indique si on doit conserver la ratio de l'image */
    private boolean keepAspect = false;

    /**
     * Constructeur standard
     * 
     * @param data
     *            Le dataset
     */
    public ImageProportionPlot(PieDataset data)
    {
        super(data);
        // Default remainder color, a mid grey. It fills the part of the total that the dataset
        // values do not reach.
        this.unusedColor = new Color(187, 187, 187);
    }

    /**
     * Dessin du PiePlot
     * 
     *@param g2
     *            Le graphics2D
     *@param plotArea
     *            L'espace disponible pour le plot
     *@param info
     *            Les informations du plot
     */
    protected void drawPie(Graphics2D g2, Rectangle2D plotArea, PlotRenderingInfo info)
    {
        // Si on n'a pas d'image, on affiche un message d'erreur
        if (this.sourceImage == null)
        {
            // Without an image, only the message is drawn. No entities are added, so this plot's
            // image map stays empty.
            this.drawError(g2, plotArea);
        }
        else
        {
            // La valeur totale
            double iTotal = 0.0;
            // L'ensemble des couleurs utilisees
            TreeSet<String> keys = new TreeSet<String>();
            // Liste ordonnee des couleurs utilisees
            ArrayList<String> colorKeys = new ArrayList<String>();
            // Map des labels
            TreeMap<String, Comparable> keyLabelMap = new TreeMap<String, Comparable>();
            // Somme de l'etendue
            double coveredTotal = 0;

            // Image a dessiner dans le plot
            BufferedImage img = new BufferedImage((int) plotArea.getWidth(), (int) plotArea.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

            // Valeurs de positionnement de l'image
            int startXOffset = 0;
            // Without keepAspect, the image is stretched over the whole plot area from its corner,
            // so both offsets stay 0.
            int startYOffset = 0;
            int sourceWidth = (int) plotArea.getWidth();
            int sourceHeight = (int) plotArea.getHeight();
            // L'image
            Image source = null;

            // Si on conserve le aspect ratio
            if (this.keepAspect)
            {
                // Facteurs de scaling sur x et y
                double xScale = 0.0;
                double yScale = 0.0;
                // Facteur multiplicateur final
                double finalScale = 0.0;

                // Calcul facteur de scaling
                xScale = plotArea.getWidth() / this.sourceImage.getWidth();
                // This is the scale needed to fit each dimension. For example, a 400x200 area and
                // a 100x100 image give xScale 4 and yScale 2.
                yScale = plotArea.getHeight() / this.sourceImage.getHeight();

                // Choix du facteur final
                if (xScale < yScale)
                {
                    // The smaller factor makes the image fit both ways. With the numbers above it
                    // is 2, which gives a 200x200 image.
                    finalScale = xScale;
                }
                else
                {
                    finalScale = yScale;
                }

                // Nouvelles dimensions de l'image
                sourceWidth = (int) (this.sourceImage.getWidth() * finalScale);
                sourceHeight = (int) (this.sourceImage.getHeight() * finalScale);

                // Position de l'image de facon centree
                startXOffset = (int) ((plotArea.getWidth() - sourceWidth) / 2);
                // Centring leaves equal margins. In the example, 200 spare pixels across give
                // startXOffset 100 and startYOffset 0. The band widths below subtract twice these
                // offsets.
                startYOffset = (int) ((plotArea.getHeight() - sourceHeight) / 2);
            }

            // Mise a l'echelle de l'image; sans conservation du ratio, elle remplit toute la zone
            source = this.sourceImage.getScaledInstance(sourceWidth, sourceHeight, Image.SCALE_DEFAULT);
            // The buffer covers the whole plot area and starts fully transparent. Pixels outside
            // the image, and transparent ones inside it, are never recoloured by the fills below,
            // so only the image's opaque shape takes the section colours.
            Graphics gTmp = img.getGraphics();
            gTmp.drawImage(source, startXOffset, startYOffset, source.getWidth(null), source.getHeight(null), null);
            gTmp.dispose();

            // Si la valeur de reference n'a pas ete definie
            if (this.totalValue == -1)
            {
                // Pour chaque cle du dataset
                for (Comparable key : (List<Comparable>) this.getDataset().getKeys())
                {
                    // Valeur courante
                    Number value = this.getDataset().getValue(key);
                    // Une valeur nulle est ignoree
                    if (value == null)
                    {
                        continue;
                    }
                    double current = value.doubleValue();

                    // Si on a une valeur negative, on la met a zero
                    if (current < 0)
                    {
                        // Negative values count as zero in the total. This matches the loop below,
                        // which skips them, so they take no space.
                        current = 0;
                    }

                    // Ajout a la valeur totale
                    iTotal += current;
                }
            }
            else
            {
                // La valeur totale est celle definie
                iTotal = this.totalValue;
            }

            // Position a partir de laquelle on va commencer a couvrir l'image
            double currentStartX = plotArea.getMinX() + startXOffset;
            // This is the running start in plot coordinates. Each section begins where the
            // previous one ended, in dataset key order.
            double currentStartY = plotArea.getMinY() + startYOffset;
            // Pour chaque cle du dataset
            for (Comparable key : (List<Comparable>) this.getDataset().getKeys())
            {
                // Valeur courante
                Number value = this.getDataset().getValue(key);
                // Une valeur nulle est ignoree
                if (value == null)
                {
                    continue;
                }
                double current = value.doubleValue();

                // Si on a une valeur negative, on l'ignore
                if (current < 0)
                {
                    // A skipped value adds no colour key, so it gets no region and no entity.
                    continue;
                }

                // On incremente la couverture
                coveredTotal += current;

                // Pourcentage couvert
                double percent = current / iTotal;

                // La couleur
                Color color = null;
                // On recupere la couleur de la section
                Paint tmpPaint = this.lookupSectionPaint(key);

                // Si c'est une couleur unie
                if (tmpPaint instanceof Color)
                {
                    color = (Color) tmpPaint;
                }
                // Si c'est un paint gradue
                else if (tmpPaint instanceof GradientPaint)
                {
                    GradientPaint tmp = (GradientPaint) tmpPaint;

                    // A gradient contributes only its first colour, since each band is filled
                    // flat.
                    color = tmp.getColor1();
                }
                else
                {
                    return;
                }

                // Si l'image doit etre horizontale
                if (this.horizontal)
                {
                    // On definit la taille de la zone qui doit etre de la meme couleur
                    double amountToDraw = ((plotArea.getWidth() - (startXOffset * 2)) * percent);
                    // On definit la position du raw relativement a l'image
                    double currentXPos = currentStartX - plotArea.getMinX();

                    // Fill image
                    for (int x = (int) currentXPos; x < (int) (currentXPos + amountToDraw); x++)
                    {
                        // In horizontal mode each value takes a full-height band whose width is
                        // its share of the image width. For example, an image 200 wide and a value
                        // that is 25% of the total give a 50-pixel band. The x bound keeps bands
                        // that run past the edge inside the buffer.
                        for (int y = 0; y < img.getHeight() && x < img.getWidth(); y++)
                        {
                            // Si le pixel n'est pas transparent
                            if ((img.getRGB(x, y) & 0xFF000000) != 0)
                            {
                                // setRGB also replaces the alpha, so recoloured pixels take the
                                // section colour's alpha.
                                img.setRGB(x, y, color.getRGB());
                            }
                        }
                    }

                    // La position de depart pour la prochaine couleur
                    currentStartX += amountToDraw;
                }
                // Si l'image doit etre verticale
                else
                {
                    // On definit la taille de la zone qui doit etre de la meme couleur
                    double amountToDraw = ((plotArea.getHeight() - (startYOffset * 2)) * percent);
                    // On definit la position du raw relativement a l'image
                    double currentYPos = currentStartY - plotArea.getMinY();

                    // Fill image
                    for (int x = (int) currentYPos; x < (int) (currentYPos + amountToDraw); x++)
                    {
                        // In vertical mode the same fill is done by rows, with bands stacked from
                        // the top. Here x is the row and y the column, hence getRGB(y, x).
                        for (int y = 0; y < img.getWidth() && x < img.getHeight(); y++)
                        {
                            // Si le pixel n'est pas transparent
                            if ((img.getRGB(y, x) & 0xFF000000) != 0)
                            {
                                img.setRGB(y, x, color.getRGB());
                            }
                        }
                    }

                    // La position de depart pour la prochaine couleur
                    currentStartY += amountToDraw;
                }

                // Ajout aux cles
                String keyStr = "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase();
                // The key is the colour in upper-case hex with the first two digits dropped. For
                // an opaque colour that removes the alpha, e.g. 0xFF3366CC gives #3366CC.
                // findRegions matches pixels by this string.
                keys.add(keyStr);
                // keys holds each distinct colour once for findRegions. colorKeys keeps every
                // drawn section in dataset order, repeats included.
                colorKeys.add(keyStr);
                // Sections sharing a colour share one entry here. The last key written supplies
                // the label, tooltip and URL for that colour.
                keyLabelMap.put(keyStr, key);
            }

            // Si la zone couverte par le dataset n'est pas la zone couverte par l'image
            if (iTotal > coveredTotal)
            {
                // Pourcentage qui reste vide
                double percent = (iTotal - coveredTotal) / iTotal;

                // Si l'image doit etre horizontale
                if (this.horizontal)
                {
                    // On definit la taille de la zone qui doit etre de la meme couleur
                    double amountToDraw = (plotArea.getWidth() * percent);
                    // On definit la position du raw relativement a l'image
                    double currentXPos = currentStartX - plotArea.getMinX();

                    // Fill image
                    for (int x = (int) currentXPos; x < (int) (currentXPos + amountToDraw); x++)
                    {
                        // The remainder band starts where the last section ended and takes the
                        // share of the total the values did not cover. With a computed total the
                        // two sums are equal, so this only happens when setTotalVal is used.
                        for (int y = 0; y < img.getHeight() && x < img.getWidth(); y++)
                        {
                            // Si le pixel n'est pas transparent
                            if ((img.getRGB(x, y) & 0xFF000000) != 0)
                            {
                                img.setRGB(x, y, this.unusedColor.getRGB());
                            }
                        }
                    }
                }
                // Si l'image doit etre verticale
                else
                {
                    // On definit la taille de la zone qui doit etre de la meme couleur
                    double amountToDraw = (plotArea.getHeight() * percent);
                    // On definit la position du raw relativement a l'image
                    double currentYPos = currentStartY - plotArea.getMinY();

                    // Fill image
                    for (int x = (int) currentYPos; x < (int) (currentYPos + amountToDraw); x++)
                    {
                        // This is the vertical remainder, filled row by row below the last
                        // section.
                        for (int y = 0; y < img.getWidth() && x < img.getHeight(); y++)
                        {
                            // Si le pixel n'est pas transparent, on prend la couleur non utilisee
                            if ((img.getRGB(y, x) & 0xFF000000) != 0)
                            {
                                img.setRGB(y, x, this.unusedColor.getRGB());
                            }
                        }
                    }
                }
            }

            // Dessin de l'image a la bonne position
            g2.drawImage(img, (int) plotArea.getMinX(), (int) plotArea.getMinY(), (int) plotArea.getWidth(), (int) plotArea.getHeight(), null);

            // Chercher les differentes zones de l'image pour chaque cle
            HashMap regions = MIImageProcess.findRegions(img, keys);

            // Collection des entites pour la map
            EntityCollection entities = (info == null) ? null : info.getOwner().getEntityCollection();
            // Sans collection d'entites, l'image est dessinee sans map
            if (entities == null)
            {
                return;
            }

            // Ajout des entites pour la map
            int currentCat = 0;
            for (String key : colorKeys)
            {
                // Si on n'a pas de resultat pour la cle
                if (regions.get(key) == null)
                {
                    // Skipping here also leaves currentCat unchanged for the next colour key.
                    continue;
                }

                // Pour chaque section
                for (HashSet current : (ArrayList<HashSet>) regions.get(key))
                {
                    // On recupere le polygon a partir des aretes et du path
                    Polygon poly = MIImageProcess.createPathPoly(MIImageProcess.createPath(MIImageProcess.createEdgeDictionary(current)),
                            (int) plotArea.getMinX(), (int) plotArea.getMinY());

                    // Tooltip
                    String tooltip = null;

                    if (this.getToolTipGenerator() != null)
                    {
                        // Tooltips and URLs are generated from the dataset key stored for this
                        // colour, not from the colour string.
                        tooltip = this.getToolTipGenerator().generateToolTip(this.getDataset(), keyLabelMap.get(key));
                    }

                    // AjoutUrl
                    String url = null;

                    if (this.getURLGenerator() != null)
                    {
                        url = this.getURLGenerator().generateURL(this.getDataset(), keyLabelMap.get(key), this.getPieIndex());
                    }

                    // Ajout de l'entite a la collection
                    entities.add(new PieSectionEntity(poly, this.getDataset(), this.getPieIndex(), currentCat, keyLabelMap.get(key), tooltip,
                            url));
                }

                // There is one section index per colour key, shared by all the disjoint regions of
                // that colour.
                currentCat++;
            }
        }
    }

    /**
     * Dessin de l'erreur sur le plot
     * 
     * @param g2
     *            Le graphics2D
     * @param plotArea
     *            L'espace disponible pour le plot
     */
    private void drawError(Graphics2D g2, Rectangle2D plotArea)
    {
        // L'object FontMetrics utilise pour definir le layout du texte
        FontMetrics fm = g2.getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));

        // Le texte a afficher
        String tmpString = UtilString.getResourceString("error.reports.proppieimage");
        // La taille du texte
        int textWidth = fm.stringWidth(tmpString);
        // The text is centred in the plot's width and height. For example, a plot 400 wide and
        // text 120 wide start the text at x 140.
        int textHeight = fm.getHeight();

        // La position sur X
        double xPos = plotArea.getMinX() + (plotArea.getWidth() / 2) - (textWidth / 2);
        // La position sur Y
        double yPos = plotArea.getMinY() + (plotArea.getHeight() / 2) - (textHeight / 2);

        // Affectation de la police
        g2.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Affectation de la couleur
        g2.setColor(Color.RED);
        // Dessin du texte
        g2.drawString(tmpString, (int) xPos, (int) yPos);
    }

    /**
     * Retourne l'image utilisee par le plot
     * 
     * @return BufferedImage Image
     */
    public BufferedImage getImage()
    {
        return this.sourceImage;
    }

    /**
     * Met a jour l'image utilisee dans le plot
     * 
     * @param image
     *            Nouvelle image
     */
    public void setImage(BufferedImage image)
    {
        // A null image makes drawPie show the error message instead of the plot.
        this.sourceImage = image;
    }

    /**
     * Retourne la couleur unusedColor
     * 
     * @return Couleur Gris par defaut
     */
    public Color getUnusedColor()
    {
        return this.unusedColor;
    }

    /**
     * Met a jour la couleur utilisee pour les proportions non utilisees du dataset
     * 
     * @param color
     *            nouvelle couleur
     */
    public void setUnusedColor(Color color)
    {
        // This must be non-null whenever the total exceeds the sum of the values, because the
        // remainder is filled with it.
        this.unusedColor = color;
    }

    /**
     * Retourne totalVal
     * 
     * @return Valeur correspondant a l'image
     */
    public double getTotalVal()
    {
        // -1 means the total is computed from the dataset's non-negative values on each draw.
        return this.totalValue;
    }

    /**
     * Met a jour la valeur a utiliser comme base
     * 
     * @param d
     *            Valeur a utiliser
     */
    public void setTotalVal(double d)
    {
        // Pass -1 to return to the computed total. Any other value is the total every section is a
        // share of. A total smaller than the sum makes the bands run past the image, where they
        // are cut at the buffer edge.
        this.totalValue = d;
    }

    /**
     * Retourne horizontal
     * 
     * @return true si l'image est horizontale, false si elle est verticale
     */
    public boolean isHorizontal()
    {
        return this.horizontal;
    }

    /**
     * Met a jour la valeur de horizontal
     * 
     * @param horizontal
     *            Nouvelle valeur
     */
    public void setHorizontal(boolean horizontal)
    {
        // true places bands side by side from the left; false stacks them from the top.
        this.horizontal = horizontal;
    }

    /**
     * Retourne keepAspect
     * 
     * @return true si le ratio de l'image est conserve
     */
    public boolean isKeepAspect()
    {
        return this.keepAspect;
    }

    /**
     * Met a jour keepAspect
     * 
     * @param keepAspect
     *            Nouvelle valeur de keepAspect
     */
    public void setKeepAspect(boolean keepAspect)
    {
        // When true, the image is scaled uniformly and centred. When false, it is stretched to the
        // plot area.
        this.keepAspect = keepAspect;
    }
}
