package com.pelvetro.awt;

import com.pelvetro.lm.LHelp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The modal "About" box: the animation with its credit line beside the product title and the
 * licence state read from the LHelp. With bDetails (the caller passes a meta/right click) it
 * also shows the Java VM and operating system in use.
 */
public class AboutBox extends Dialog
{
  public AboutBox(Frame owner, Animation anim, String title, LHelp lh, String credit, boolean bDetails)
  {
    super(owner, "About " + title, true);

    Panel left = new Panel(new BorderLayout());
    left.add(anim, BorderLayout.NORTH);
    Label lCredit = new Label(credit);
    lCredit.setFont(new Font("Helvetica", Font.PLAIN, 9));
    left.add(lCredit, BorderLayout.SOUTH);

    Panel text = new Panel(new GridLayout(0, 1));
    Label lTitle = new Label(title);
    lTitle.setFont(new Font("Helvetica", Font.BOLD, 14));
    text.add(lTitle);
    text.add(new Label(licenseText(lh)));
    if (bDetails)
    {
      text.add(new Label("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
      text.add(new Label(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")));
    }

    Button ok = new Button("OK");
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);

    setLayout(new BorderLayout(10, 10));
    add(left, BorderLayout.WEST);
    add(text, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });
  }

  /** Shows the box and returns once it is closed. */
  public void go()
  {
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  /**
   * days() >= 0 is a trial (days used of maxdays()); otherwise validDays() is the days to the
   * key's expiry, negative once expired, above 999999 perpetual.
   */
  private static String licenseText(LHelp lh)
  {
    int days = lh.days();

    if (days >= 0)
    {
      return days >= lh.maxdays() ? "Trial expired" : "Trial: " + days + " of " + lh.maxdays() + " days used";
    }

    int valid = lh.validDays();
    if (valid > 999999)
    {
      return "Licensed (perpetual)";
    }
    else if (valid < 0)
    {
      return "License expired";
    }
    else
    {
      return "Licensed, expires in " + valid + " days";
    }
  }
}
