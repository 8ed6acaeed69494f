package com.pelvetro.lm;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.Ethernet;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Licence state of one product code ("MCS", "MCSO", "ICC"), kept in storageDir/lh-<code>.txt:
 * "first" is the date of the first start (the trial runs from it) and "key" the key stored by
 * set(). A stored key counts only while the licence server (KeyActivator) accepts it.
 */
public class LHelp {

	private static final int TRIAL_DAYS = 30;

	private File        m_file;
	private String      m_sAppName;
	private String      m_sCode;
	private int         m_nMajor;
	private LocalDate   m_first;
	private String      m_sKey;

	public LHelp(File storageDir, String sAppName, String sCode, int nMajor, int nBuild) {
		Properties  p;

		m_file = new File(storageDir, "lh-" + sCode.toLowerCase() + ".txt");
		m_sAppName = sAppName;
		m_sCode = sCode;
		m_nMajor = nMajor;

		// Only a folder with no record starts a trial; a record that cannot be read has expired
		boolean bRecord = m_file.exists();
		p = load();
		try {
			m_first = LocalDate.parse(p.getProperty("first"));
		} catch (Exception e) {
			m_first = LocalDate.now(ZoneOffset.UTC).minusDays(bRecord ? TRIAL_DAYS : 0);
			p.setProperty("first", m_first.toString());
			save(p);
		}

		String sKey = p.getProperty("key");
		if (sKey != null && new KeyActivator().go(this, sKey) == null) {
			m_sKey = sKey;
		}
	}

	private Properties load() {
		Properties  p = new Properties();

		try (FileInputStream in = new FileInputStream(m_file)) {
			p.load(in);
		} catch (Exception e) {
		}
		return p;
	}

	private void save(Properties p) {
		try (FileOutputStream out = new FileOutputStream(m_file)) {
			p.store(out, m_sAppName + " " + m_sCode);
		} catch (Exception e) {
		}
	}

	/**
	 * Without a key: the days of the trial used so far (0 on the day of the first start; a first
	 * start after today counts as an expired trial). With a key: -1.
	 */
	public int days() {
		if (m_sKey != null) {
			return -1;
		}
		long n = ChronoUnit.DAYS.between(m_first, LocalDate.now(ZoneOffset.UTC));
		return (int) ((n < 0) ? TRIAL_DAYS : Math.min(n, Integer.MAX_VALUE));
	}

	public int maxdays() {
		return TRIAL_DAYS;
	}

	/**
	 * Days until the key expires: -1 without a key. A key's visible form carries no expiry, so an
	 * accepted key counts as perpetual (above 999999).
	 */
	public int validDays() {
		return (m_sKey == null) ? -1 : 1000000;
	}

	/**
	 * The key's value for a field letter, -1 without a key.
	 */
	public int get(char c) {
		return (m_sKey == null) ? -1 : new K2(m_sKey).get(c);
	}

	public void set(String sKey) {
		Properties  p = load();

		m_sKey = sKey.trim();
		p.setProperty("first", m_first.toString());
		p.setProperty("key", m_sKey);
		save(p);
	}

	public String pname() {
		return m_sCode;
	}

	public String getRawLicense() {
		return m_sKey;
	}

	/**
	 * An id of this machine (network address and host id) as a digest.
	 */
	public String sSysIdHashHostid() {
		return SHA.compute(Long.toHexString(Ethernet.addr()) + "-" + Long.toHexString(Ethernet.hostid()));
	}

	/**
	 * Asks for a key and installs it only if its form and version are right and the licence
	 * server accepts it. Returns true when a key was installed.
	 */
	public boolean doEditLicenseKey(Frame frame) {
		String      sKey;
		String      sError;
		K2          k2;

		sKey = JOptionPane.showInputDialog(frame, "Enter your " + m_sAppName + " license key (" + m_sCode + "-V" + m_nMajor + "...)",
				m_sAppName, JOptionPane.QUESTION_MESSAGE);
		if (sKey == null || sKey.trim().length() == 0) {
			return false;
		}

		k2 = new K2(sKey);
		if (!k2.isOK() || k2.get('V') != m_nMajor) {
			sError = "Invalid key: license keys for this version start " + m_sCode + "-V" + m_nMajor;
		} else {
			sError = new KeyActivator().go(this, sKey);
		}

		if (sError != null) {
			JOptionPane.showMessageDialog(frame, sError, m_sAppName, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		set(sKey);
		return true;
	}
}
