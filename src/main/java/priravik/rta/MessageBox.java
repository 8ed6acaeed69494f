package priravik.rta;

import javax.swing.JOptionPane;

/** A modal message with a single button; go() returns once the user has pressed it. */
public class MessageBox {
   private String m_title;
   private String m_text;
   private String m_button;

   public MessageBox(String title, String text, String button) {
      m_title = title;
      m_text = text;
      m_button = button;
   }

   public void go() {
      JOptionPane.showOptionDialog(null, m_text, m_title, JOptionPane.DEFAULT_OPTION,
         JOptionPane.INFORMATION_MESSAGE, null, new Object[] { m_button }, m_button);
   }
}
