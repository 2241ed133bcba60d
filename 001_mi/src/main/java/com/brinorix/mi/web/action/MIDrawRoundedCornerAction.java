/*
 * Serves a small PNG that draws one rounded corner for page layouts. After the logon and function
 * check, the size, border colour, inner colour and corner type are read from the request. For a
 * known corner, a square transparent image is drawn: a filled polygon on one side of a diagonal,
 * plus a one-pixel border line. The PNG bytes and content type are then placed in request
 * attributes for the "success" forward, rather than written to the response here.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Simple Action bean to return a png. The png can be used to create a rounded
 * corner.
 * 
 */
public class MIDrawRoundedCornerAction extends Action {

   /**
    * Names which corner of a box the image fills; the request's "cornertype" value must match one
    * of these names exactly.
    */
   public enum CornerType {
      TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT
   }

   /*
    * Standard logging setup.
    */
   static Category LOG = Category.getInstance(MIDrawRoundedCornerAction.class.getName());

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
         ServletException {

      HttpSession session = request.getSession();

      LOG.debug("MIDrawRoundedCornerAction entered");

      // Check that user has logged on
      SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
      if (sessionBean == null)
         sessionBean = new SessionBean();

      // The following method checks BOTH that the user has logged on and that
      // the user has authority to access this function. If not, this method
      // returns the string representing the forward. Otherwise, it returns null.
      String returnedForward = AuthUtil.checkLogonFunctionPopup(sessionBean, request, "MIREPORT");
      // A non-null forward means logon or authority failed; the errors are saved and the user is
      // redirected, so no image is built.
      if (returnedForward != null) {
         saveErrors(request, sessionBean.getErrors());
         return new ActionForward(returnedForward, true);
      }

      @SuppressWarnings("unused")
      MIForm miForm = (MIForm) form;

      // Stays null when any parameter is missing, so the forward then gets a null image.
      byte[] imageByteArray = null;

      // Get params from page
      String size = request.getParameter("size");
      String borderCol = request.getParameter("borderCol");
      String innerCol = request.getParameter("innerCol");
      // Enum.valueOf throws on any value that is not an exact constant name, so a bad "cornertype"
      // ends the request with an exception.
      CornerType corner = CornerType.valueOf(request.getParameter("cornertype"));

      if (size != null && borderCol != null && innerCol != null && corner != null) {
         // Size is used for both height and width, so the image is always square.
         int h = Integer.parseInt(size);
         int w = Integer.parseInt(size);
         GeneralPath polygon = new GeneralPath();
         Line2D.Double line = null;
         Color borderColor = UtilString.getColour("#" + borderCol);
         Color innerColor = UtilString.getColour("#" + innerCol);

         // A new image starts with all pixels transparent, so whatever the polygon does not cover
         // stays see-through.
         BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR_PRE);
         final Graphics2D g2d = img.createGraphics();
         // Each polygon covers the side of the diagonal away from the named corner. For TOPLEFT
         // with size 10, the points (9,0), (-1,10), (10,10) and (10,-1) fill below and right of
         // the diagonal, while the top-left triangle stays empty. The -1 and w coordinates push
         // the edges past the image bounds so the fill reaches the borders. The line (8,0) to
         // (0,8) then draws the curve edge just inside it.
         switch (corner) {
         case TOPLEFT:
            polygon.moveTo(w - 1, 0f);
            polygon.lineTo(-1, h);
            polygon.lineTo(w, h);
            polygon.lineTo(w, -1);
            polygon.closePath();
            line = new Line2D.Double(w - 2, 0d, 0d, h - 2d);
            break;
         case TOPRIGHT:
            polygon.moveTo(0f, 0f);
            polygon.lineTo(w, h);
            polygon.lineTo(-1, h);
            polygon.lineTo(-1, -1);
            polygon.closePath();
            line = new Line2D.Double(1d, 0d, w - 1d, h - 2d);
            break;
         case BOTTOMLEFT:
            polygon.moveTo(0f, 0f);
            polygon.lineTo(w, h);
            polygon.lineTo(w, -1);
            polygon.lineTo(-1, -1);
            polygon.closePath();
            line = new Line2D.Double(0d, 1d, w - 2d, h - 1d);
            break;
         case BOTTOMRIGHT:
            polygon.moveTo(w - 1f, 0f);
            polygon.lineTo(-1, h);
            polygon.lineTo(-1, -1);
            polygon.lineTo(w, -1);
            polygon.closePath();
            line = new Line2D.Double(1d, h - 1d, w - 1d, 1d);
            break;

         default:
            break;
         }
         // The fill comes before the border so the border colour is painted on top of the inner
         // colour.
         g2d.setColor(innerColor);
         g2d.fill(polygon);
         g2d.setStroke(new BasicStroke(1f));
         g2d.setColor(borderColor);
         g2d.draw(polygon);
         g2d.draw(line);

         // The graphics context is released before encoding so the image is complete when ImageIO
         // writes it.
         g2d.dispose();
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // generate a byte array
         javax.imageio.ImageIO.write(img, "png", baos);
         baos.flush();
         imageByteArray = baos.toByteArray();
      }

      // These attributes carry the result to the "success" view.
      request.setAttribute("ImageData", imageByteArray);
      request.setAttribute("ContentType", "image/png");

      LOG.debug("MIDrawRoundedCornerAction exiting");
      return mapping.findForward("success");
   }
}
