/*
 * Reads unread messages from an IMAP inbox, saves their XML attachments into a folder and files
 * each one by its document type and by the answers of fiscal status web-service queries. main
 * loads its settings from the XML file named by the first argument through readXmlParam,
 * Base64-decodes them in descriptoGrafaArquivo and picks the default or Linux folder set. It then
 * walks the unread messages and writes each XML attachment to disk before passing it to
 * ValidaDocReceita. That method rewrites the file through Conversor, classifies it with
 * readTipoXmlFile and reads its key, series and emission type with the other read helpers. It then
 * queries the services and moves the file into the save or error folder under a prefix that
 * records the outcome, or deletes it. Its boolean answer decides the SEEN flag, so a false result
 * leaves the message unread for the next run, and all of this state lives in static fields shared
 * by every method.
 */
package xmlloader;

import biz.source_code.base64Coder.Base64Coder;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs once per process as a single sequential pass; every method is static and talks to the
 * others through the class fields, so a method's result often depends on which field the previous
 * step left behind.
 */
public class MainProxyBody4 {
	// LOGGER
	private static final Logger logger = Logger.getLogger(MainProxyBody4.class);

	/**
	 * Used only to open and close the log around the run; individual entries go through the static
	 * PrintLog.GeraLog.
	 */
	static PrintLog Log = new PrintLog();
	// ########## DEFINICOES DE VARIAVEIS ##############
	static File XmlParam = null;
	/**
	 * Second program argument; only the exact value "S" switches main to the Linux folder and
	 * certificate paths, and any other value, or no argument, keeps the default set.
	 */
	static String cTipoRPWLinux = null;
	/**
	 * The DeCripto fields hold the Base64-decoded settings filled by descriptoGrafaArquivo; the
	 * five Linux ones stay null when their Cripto source was null.
	 */
	static String DeCriptohost = null;
	static String DeCriptouser = null;
	static String DeCriptopassword = null;
	static String DeCriptocPastaSalvaXml = null;
	static String DeCriptoTipoCertif = null;
	static String DeCriptoSenhaCertif = null;
	static String DeCriptoCaminhoCert = null;
	static String DeCriptocPastaErro = null;
	static String DeCriptocPastaConf = null;
	static String DeCriptocEpCodigo = null;
	static String DeCriptocEstabCodigo = null;
	static String DeCriptocIdFeder = null;
	static String DeCriptoTipoMail = null;
	static String DeCriptoUsaProxy = null;
	static String DeCriptoServerProxy = null;
	static String DeCriptoPortaProxy = null;
	static String DeCriptoUserProxy = null;
	static String DeCriptoSenhaProxy = null;
	static String DeCriptocIdFederFull = null;
	static String DeCriptocPastaLog = null;
	static String DeCriptoCaminhoCertLinux = null;
	static String DeCriptocPastaConfLinux = null;
	static String DeCriptocPastaSalvaXmlLinux = null;
	static String DeCriptocPastaErroLinux = null;
	static String DeCriptocPastaLogLinux = null;
	/**
	 * The Cripto fields hold the raw text of the param_N tags exactly as readXmlParam returned it,
	 * or null when the tag or file could not be read.
	 */
	static String Criptohost = null;
	static String Criptouser = null;
	static String Criptopassword = null;
	static String CriptocPastaSalvaXml = null;
	static String CriptoTipoCertif = null;
	static String CriptoSenhaCertif = null;
	static String CriptoCaminhoCert = null;
	static String CriptocPastaErro = null;
	static String CriptocPastaConf = null;
	static String CriptocEpCodigo = null;
	static String CriptocEstabCodigo = null;
	static String CriptocIdFeder = null;
	static String CriptoTipoMail = null;
	static String CriptoUsaProxy = null;
	static String CriptoServerProxy = null;
	static String CriptoPortaProxy = null;
	static String CriptoUserProxy = null;
	static String CriptoSenhaProxy = null;
	static String CriptocIdFederFull = null;
	static String CriptocPastaLog = null;
	static String CriptoCaminhoCertLinux = null;
	static String CriptocPastaConfLinux = null;
	static String CriptocPastaSalvaXmlLinux = null;
	static String CriptocPastaErroLinux = null;
	static String CriptocPastaLogLinux = null;
	static String serieDanfe = null;
	static String chaveDanfe = null;
	/**
	 * The plain fields from here on are the working values main copies out of the decoded set,
	 * plus per-file results written by ValidaDocReceita and its helpers.
	 */
	static String host = null;
	static String user = null;
	static String password = null;
	static String cPastaSalvaXml = null;
	static String TipoCertif = null;
	static String SitNfe = null;
	/**
	 * Service status code read from the status reply; "107" is the only value that lets
	 * ValidaDocReceita go on to the situation query.
	 */
	static String StatusServico = null;
	static String SitCte = null;
	/**
	 * Raw reply text of the most recent web-service call, reused first for the status query and
	 * then for the situation query; the literal "Error" is treated as a failed call.
	 */
	static String contRetorno = null;
	static String SenhaCertif = null;
	static String CaminhoCert = null;
	static String NomeArq = null;
	static String cPastaErro = null;
	static String cPastaConf = null;
	/**
	 * Set by readTipoXmlFile to "CTe", "Nfe", "Nfse", "Evento", "NAV" or null, and reset to null
	 * at the start of each ValidaDocReceita call.
	 */
	static String cTipoArq = null;
	/**
	 * First two characters of the document key, used to pick the unavailability message logged
	 * when the service status is not "107".
	 */
	static String cUFExtenso = null;
	/**
	 * Name of the attachment being saved; main resets it to null per message but not per part, so
	 * a part whose name cannot be read can inherit an earlier part's name.
	 */
	static String NomeFile = null;
	static String cEpCodigo = null;
	static String cEstabCodigo = null;
	static String cIdFeder = null;
	static String BlackListRetorno = null;
	static Integer TipoEmissao = null;
	static String TipoEmail = null;
	static String UsaProxy = null;
	static String ServerProxy = null;
	static String PortaProxy = null;
	static String UserProxy = null;
	static String SenhaProxy = null;
	static String cIdFederFull = null;
	static String cPastaSalvaLog = null;
	/**
	 * Timestamp pieces for collision-free names: the date becomes eight digits ddMMyyyy and the
	 * time six digits HHmmss once the separators are stripped, for example
	 * "ddMMyyyy_HHmmss_nota.xml".
	 */
	static String DataRenFile = null;
	static String HourRenFile = null;
	/**
	 * Target file of the last attachment written; it is not reset between messages, so an error
	 * path can still see the previous message's file.
	 */
	static File f = null;
	static String extensao = null;
	/**
	 * Value written as the SEEN flag when a message finishes: true marks it read, false leaves it
	 * to be picked up again by the next run.
	 */
	static Boolean lMessLida = null;
	static Boolean xConteudoOK = null;

	// ######### MAIN
	public static void main(String[] args) throws Exception {
		// CHECAGEM DE PARAMETROS ENTRANTES
		for (int i = 0; i < args.length; i++) {

			// First argument is the settings XML file; without it XmlParam stays null and every
			// readXmlParam call ends in its catch and returns null.
			if (i == 0) {
				XmlParam = new File(args[i]);
			}
			if (i == 1) {
				// Any arguments past the second are ignored by this loop.
				cTipoRPWLinux = args[i];
			}
		}

		// Leitura dos parametros do servidor de e-mail.
		Criptohost = readXmlParam(XmlParam, 1);

		// The index passed to readXmlParam is not the tag number: readXmlParam maps 1 to param_6,
		// 2 to param_7, 4 to param_3 and so on, and each call parses the settings file again from
		// disk.
		Criptouser = readXmlParam(XmlParam, 2);
		Criptopassword = readXmlParam(XmlParam, 3);
		CriptocPastaSalvaXml = readXmlParam(XmlParam, 4);
		CriptoTipoCertif = readXmlParam(XmlParam, 5);
		CriptoSenhaCertif = readXmlParam(XmlParam, 6);
		CriptoCaminhoCert = readXmlParam(XmlParam, 7);
		CriptocPastaErro = readXmlParam(XmlParam, 8);
		CriptocPastaConf = readXmlParam(XmlParam, 9);
		CriptocEpCodigo = readXmlParam(XmlParam, 10);
		CriptocEstabCodigo = readXmlParam(XmlParam, 11);
		// Index 12 (param_10) is never requested here, so its value is not loaded.
		CriptocIdFeder = readXmlParam(XmlParam, 13);

		CriptoTipoMail = readXmlParam(XmlParam, 14);
		CriptoUsaProxy = readXmlParam(XmlParam, 15);
		CriptoServerProxy = readXmlParam(XmlParam, 16);
		CriptoPortaProxy = readXmlParam(XmlParam, 17);
		CriptoUserProxy = readXmlParam(XmlParam, 18);
		CriptoSenhaProxy = readXmlParam(XmlParam, 19);
		CriptocPastaLog = readXmlParam(XmlParam, 20);
		CriptocIdFederFull = readXmlParam(XmlParam, 21);
		CriptoCaminhoCertLinux = readXmlParam(XmlParam, 22);

		CriptocPastaConfLinux = readXmlParam(XmlParam, 23);
		CriptocPastaSalvaXmlLinux = readXmlParam(XmlParam, 24);
		CriptocPastaErroLinux = readXmlParam(XmlParam, 25);
		CriptocPastaLogLinux = readXmlParam(XmlParam, 26);
		// Must run after every readXmlParam call above, because it decodes the Cripto fields those
		// calls filled and writes the DeCripto fields copied just below.
		descriptoGrafaArquivo(null);

		// #########################################################
		host = DeCriptohost;
		user = DeCriptouser;
		password = DeCriptopassword;
		TipoCertif = DeCriptoTipoCertif;
		SenhaCertif = DeCriptoSenhaCertif;
		cEpCodigo = DeCriptocEpCodigo;
		cEstabCodigo = DeCriptocEstabCodigo;
		cIdFeder = DeCriptocIdFeder;
		TipoEmail = DeCriptoTipoMail;
		UsaProxy = DeCriptoUsaProxy;
		ServerProxy = DeCriptoServerProxy;
		PortaProxy = DeCriptoPortaProxy;
		UserProxy = DeCriptoUserProxy;
		SenhaProxy = DeCriptoSenhaProxy;
		cIdFederFull = DeCriptocIdFederFull;

		// Only the folder and certificate paths differ between the two sets; host, credentials,
		// proxy and the other settings come from the same decoded values either way.
		if ("S".equals(cTipoRPWLinux)) {

			cPastaSalvaXml = DeCriptocPastaSalvaXmlLinux;
			CaminhoCert = DeCriptoCaminhoCertLinux;
			cPastaErro = DeCriptocPastaErroLinux;
			cPastaConf = DeCriptocPastaConfLinux;
			cPastaSalvaLog = DeCriptocPastaLogLinux;
		} else {

			cPastaSalvaXml = DeCriptocPastaSalvaXml;
			CaminhoCert = DeCriptoCaminhoCert;
			cPastaErro = DeCriptocPastaErro;
			cPastaConf = DeCriptocPastaConf;
			cPastaSalvaLog = DeCriptocPastaLog;
		}

		// #########################################################
		Log.IniciaLOG(cPastaSalvaLog);

		// Clears http.proxyHost, http.proxyPort, https.proxyUser and https.proxyPassword from the
		// JVM-wide properties so those values are absent while the mail session is created and
		// connected.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyUser");
		System.clearProperty("https.proxyPassword");

		// ################# CONEXAO COM O SERVIDOR DE EMAIL #################
		Properties props = System.getProperties();
		// The session receives the live system properties object, so properties set or cleared
		// later in main are visible through it as well.
		Session session = Session.getDefaultInstance(props);

		Store store = null;
		// A mail type of "1" selects the SSL store "imaps"; every other value uses plain "imap".
		if (TipoEmail.equals("1")) {
			store = session.getStore("imaps");
		} else {
			store = session.getStore("imap");
		}

		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyUser");
		System.clearProperty("https.proxyPassword");
		try {
			// On a connection failure the run logs the error, closes both logs and returns without
			// reaching System.exit, so no message is touched.
			store.connect(host, user, password);
		} catch (Exception e) {
			PrintLog.GeraLog("Erro ao conectar com servidor de E-Mail " + e.toString());
			logger.shutdown();
			Log.FinalizaLOG("");
			return;
		}

		PrintLog.GeraLog("E-MAIL CONECTADO - LENDO E-MAIL's - " + user);

		// ########### Abrir a caixa de entrada
		Folder folder = store.getFolder("INBOX");
		// READ_WRITE is needed because the loop below changes the SEEN flag on each message.
		folder.open(Folder.READ_WRITE);

		// ## Lendo os e-mail's marcados como nao lidos(unseen)
		Message messages[] = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));

		// The HTTPS proxy properties are set only after the inbox has been searched, so they stay
		// in force JVM-wide for the document checks made during the loop; with any value but "S"
		// they are cleared instead.
		if (UsaProxy.equals("S")) {
			System.setProperty("https.proxyHost", ServerProxy);
			System.setProperty("https.proxyPort", PortaProxy);
			System.setProperty("https.proxyUser", UserProxy);
			System.setProperty("https.proxyPassword", SenhaProxy);

		} else {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("https.proxyUser");
			System.clearProperty("https.proxyPassword");
		}

		// Messages are handled strictly one at a time; each one ends with its SEEN flag set from
		// lMessLida unless an error path skips ahead with continue.
		for (int i = 0; i < messages.length; i++) {
			// Clearing both values here keeps one message's outcome from carrying over as the
			// starting point of the next.
			NomeFile = null;
			lMessLida = false;

			// The search already selected unread messages, so this mostly filters out answered
			// ones; those skip processing and get SEEN set to false by the final setFlag.
			if (!messages[i].isSet(Flags.Flag.SEEN) && !messages[i].isSet(Flags.Flag.ANSWERED)) {
				// Starts as read; only a failed document check turns it back to false.
				lMessLida = true;

				try {

					// Conteudo que nao e Multipart: tenta ler como BASE64; falhas caem no tratamento abaixo
					if (!(messages[i].getContent() instanceof Multipart)) {
						try {
							// A mensagem inteira e a unica parte
							for (int j = 0; j < 1; j++) {

								// The message itself stands in as the single attachment, so the
								// filename comes from the message headers.
								MimePart bodyPart = (MimePart) messages[i];
								// A BASE64DecoderStream as content means the whole message body is
								// one base64-encoded attachment that can be read already decoded.
								if (messages[i].getContent() instanceof BASE64DecoderStream) {
									BASE64DecoderStream streamBase64 = (BASE64DecoderStream) (messages[i].getContent());

									InputStream in1 = (InputStream) messages[i].getContent();

									byte[] bytesArray;

									bytesArray = IOUtils.toByteArray(in1);
									org.apache.commons.codec.binary.Base64.encodeBase64(bytesArray);

									NomeFile = bodyPart.getFileName();
									// The rename is only logged when the name contains a slash;
									// backslashes and spaces are replaced silently below.
									if (NomeFile.contains("/")) {
										String NomeFile2 = NomeFile.replaceAll("/", "_");
										PrintLog.GeraLog(
												"Arquivo Renomeado de : " + NomeFile + " para: " + NomeFile2);
									}
									// Path separators and spaces become underscores so the name
									// cannot leave the save folder, for example "nota
									// fiscal/01.xml" becomes "nota_fiscal_01.xml".
									NomeFile = NomeFile.replaceAll("\\\\", "_");
									NomeFile = NomeFile.replaceAll("/", "_");
									NomeFile = NomeFile.replaceAll(" ", "_");

									// The timestamp is computed before the collision check so it
									// is ready if the plain name is already taken.
									Date dNow = GregorianCalendar.getInstance().getTime();
									SimpleDateFormat simpleData = new SimpleDateFormat("dd-MM-yyyy");
									SimpleDateFormat simpleHora = new SimpleDateFormat("HH:mm:ss");
									DataRenFile = simpleData.format(dNow).replaceAll("-", "");
									HourRenFile = simpleHora.format(dNow).replaceAll(":", "");

									f = new File(cPastaSalvaXml + "/" + NomeFile);

									// When a file with the plain name already exists, the new one
									// is saved as "<ddMMyyyy>_<HHmmss>_<name>" instead of
									// overwriting it.
									if (f.exists() && f.isFile()) {
										f = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_"
												+ NomeFile);
									}

									// Only the text after the last dot is compared,
									// case-insensitively, so "NOTA.XML" counts as XML while
									// "nota.xml.pdf" does not.
									extensao = getExtensao(f.getName());

									Boolean ValidaDoc = false;
									if ("xml".equals(extensao.toLowerCase())) {

										// Bytes come from the decoder stream one at a time and are
										// written unbuffered, so what lands on disk is the decoded
										// attachment.
										FileOutputStream out = new FileOutputStream(f);

										int ch = -1;
										while ((ch = streamBase64.read()) != -1) {
											out.write(ch);
										}

										out.close();

										streamBase64.close();

										// The stream passed in is already closed; ValidaDocReceita
										// only closes it again.
										ValidaDoc = ValidaDocReceita(f, out);

										if (ValidaDoc.equals(false)) {
											lMessLida = false;
											// This continue ends the single-pass inner loop, so
											// flow still reaches the setFlag calls and stores
											// false, leaving the message unread.
											continue;
										}

										lMessLida = true;

									}

									else {
										// Non-XML attachments are never written, but the message
										// is still marked read.
										lMessLida = true;
									}
								} else {
									// A single-part message whose content is not a base64 stream
									// is logged as badly formatted and marked read.
									String erro = " - Esta mensagem está com formatação errada! Favor solicitar o reenvio.";
									lMessLida = true;
									PrintLog.GeraLog(messages[i].getSubject() + erro);
								}
							}
						} // fim try1

						catch (Exception erroBase64) {

							// Fallback taken when the single-part handling throws, for example
							// when the message has no filename; it retries the content as a
							// Multipart, and a content that is still not one makes this cast throw
							// into the handler below.
							try {
								Multipart multipart = (Multipart) messages[i].getContent();
								for (int j = 0; j < multipart.getCount(); j++) {
									InputStream stream = null;
									BodyPart bodyPart = multipart.getBodyPart(j);
									stream = bodyPart.getInputStream();

									// Parts with a filename have it MIME-decoded so encoded names
									// become plain text; if decoding fails the previous NomeFile
									// is kept.
									if (bodyPart.getFileName() != null) {
										try {
											NomeFile = MimeUtility.decodeText(bodyPart.getFileName());

										} catch (Exception erroMime) {
											PrintLog.GeraLog("MimeUtility: " + erroMime.toString());
										}
									}
									// With no name from this part or an earlier one there is
									// nothing to save, so the message is marked read.
									if (NomeFile == null) {
										lMessLida = true;
									} else {

										if (NomeFile.contains("/")) {
											String NomeFile2 = NomeFile.replaceAll("/", "_");
											PrintLog.GeraLog(
													"Arquivo Renomeado de : " + NomeFile + " para: " + NomeFile2);
										}

										NomeFile = NomeFile.replaceAll("\\\\", "_");
										NomeFile = NomeFile.replaceAll("/", "_");
										NomeFile = NomeFile.replaceAll(" ", "_");
										Date dNow = GregorianCalendar.getInstance().getTime();
										SimpleDateFormat simpleData = new SimpleDateFormat("dd-MM-yyyy");
										SimpleDateFormat simpleHora = new SimpleDateFormat("HH:mm:ss");
										DataRenFile = simpleData.format(dNow).replaceAll("-", "");
										HourRenFile = simpleHora.format(dNow).replaceAll(":", "");

										f = new File(cPastaSalvaXml + "/" + NomeFile);

										if (f.exists() && f.isFile()) {
											f = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_"
													+ NomeFile);
										}

										extensao = getExtensao(f.getName());

										// Only XML parts are written, through buffered streams,
										// byte by byte; a failed single write is logged and the
										// copy goes on with the next byte.
										if ("xml".equals(extensao.toLowerCase())) {
											PrintLog.GeraLog("Baixando Arquivo: " + NomeFile);
											FileOutputStream fStream = new FileOutputStream(f);
											BufferedOutputStream bstream = new BufferedOutputStream(fStream);
											BufferedInputStream bistream = new BufferedInputStream(stream);
											int nByte;
											while ((nByte = bistream.read()) != -1) {
												try {
													bstream.write(nByte);
												} catch (Exception E) {
													PrintLog.GeraLog(E.toString());
												}
											}

											bstream.flush();
											bstream.close();
											bistream.close();
											fStream.close();
											// The file is fully flushed and closed before
											// validation, because ValidaDocReceita reads, rewrites
											// and moves it by path.
											Boolean ValidaDoc = ValidaDocReceita(f, fStream);

											if (ValidaDoc.equals(false)) {
												lMessLida = false;
												// Moves on to the next part; a later part can set
												// lMessLida back to true, so the flag reflects the
												// last part processed.
												continue;
											}

											lMessLida = true;
										}

										else {
											lMessLida = true;
											// A non-XML part is not written; if a file already
											// exists at the computed path it is removed.
											if (f.exists() && f.isFile()) {
												f.delete();
											}
										}

									}

								}

							} catch (Exception erro2) {
								// This continue and the one below jump straight to the next
								// message, so neither setFlag call runs and the message keeps
								// whatever flag state it already had.
								if (messages[i].getContent() instanceof String) {
									String erro = " - Esta mensagem está com formatação errada! Favor solicitar o reenvio.";
									PrintLog.GeraLog(messages[i].getSubject() + erro);
									lMessLida = true;
									// f may still point at a file from the current or an earlier
									// message; it is removed only if it exists on disk.
									if (f != null && f.exists() && f.isFile()) {
										f.delete();
									}
									continue;
								}

								lMessLida = true;
								continue;
							}

						}
					} else {
						// Normal path for multipart messages: each part that carries a filename is
						// treated as a possible XML attachment.
						try {
							Multipart multipart = (Multipart) messages[i].getContent();
							for (int j = 0; j < multipart.getCount(); j++) {
								InputStream stream = null;
								BodyPart bodyPart = multipart.getBodyPart(j);
								stream = bodyPart.getInputStream();

								// Parts without a filename, such as the text body, are skipped
								// entirely in this branch.
								if (bodyPart.getFileName() != null) {
									try {
										NomeFile = MimeUtility.decodeText(bodyPart.getFileName());

									} catch (Exception erro) {
										PrintLog.GeraLog(erro.toString());
										// A name that cannot be decoded skips just this part; the
										// remaining parts are still processed.
										continue;
									}
									if (NomeFile == null) {
										lMessLida = true;
									} else {

										// The slash is replaced here without the rename log
										// written by the other branches.
										if (NomeFile.contains("/")) {
											NomeFile = NomeFile.replaceAll("/", "_");
										}

										NomeFile = NomeFile.replaceAll("\\\\", "_");
										NomeFile = NomeFile.replaceAll("/", "_");
										NomeFile = NomeFile.replaceAll(" ", "_");
										Date dNow = GregorianCalendar.getInstance().getTime();
										SimpleDateFormat simpleData = new SimpleDateFormat("dd-MM-yyyy");
										SimpleDateFormat simpleHora = new SimpleDateFormat("HH:mm:ss");
										DataRenFile = simpleData.format(dNow).replaceAll("-", "");
										HourRenFile = simpleHora.format(dNow).replaceAll(":", "");

										f = new File(cPastaSalvaXml + "/" + NomeFile);

										if (f.exists() && f.isFile()) {
											f = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_"
													+ NomeFile);
										}

										extensao = getExtensao(f.getName());

										if ("xml".equals(extensao.toLowerCase())) {
											// Same write-then-validate sequence as the single-part
											// fallback: buffered byte copy, flush, close, then
											// ValidaDocReceita.
											FileOutputStream fStream = new FileOutputStream(f);
											BufferedOutputStream bstream = new BufferedOutputStream(fStream);
											BufferedInputStream bistream = new BufferedInputStream(stream);
											int nByte;
											while ((nByte = bistream.read()) != -1) {
												try {
													bstream.write(nByte);
												} catch (Exception E) {
													PrintLog.GeraLog(E.toString());
												}
											}

											bstream.flush();
											bstream.close();
											bistream.close();
											fStream.close();
											Boolean ValidaDoc = ValidaDocReceita(f, fStream);

											if (ValidaDoc.equals(false)) {
												lMessLida = false;
												// Continues with the next part; as above, a later
												// part's result can overwrite this false.
												continue;
											}

											lMessLida = true;
										}

										else {
											lMessLida = true;
											if (f.exists() && f.isFile()) {
												f.delete();
											}
										}

									}
								}

							}

						} catch (Exception erro) {
							// A failure while walking the parts is logged with subject and sent
							// date, and lMessLida keeps the last value set, so the message is
							// normally marked read.
							PrintLog.GeraLog("Multipart: " + erro.toString() + " - " + messages[i].getSubject() + ";"
									+ messages[i].getSentDate());
						}

					}

				} catch (Exception ef) {

					// Special handling when the IMAP server cannot describe the message structure;
					// every other error goes to the else branch and marks the message read.
					if (messages[i] instanceof MimeMessage
							&& "Unable to load BODYSTRUCTURE".equalsIgnoreCase(ef.getMessage())) {

						MimeMessage originalMessage = (MimeMessage) messages[i];

						// The copy constructor reads the whole message into a local MimeMessage,
						// so its parts are parsed locally rather than through the server's
						// structure data.
						MimeMessage clonedMessage = new MimeMessage(originalMessage);

						Multipart multipart = (Multipart) clonedMessage.getContent();

						for (int j = 0; j < multipart.getCount(); j++) {

							InputStream stream = null;
							BodyPart bodyPart = multipart.getBodyPart(j);
							stream = bodyPart.getInputStream();

							if (bodyPart.getFileName() != null) {

								try {

									// Only in this path are accented letters and listed symbols in
									// the name replaced as well, before the usual separator and
									// space replacement.
									NomeFile = alteraCaractereEspecial(MimeUtility.decodeText(bodyPart.getFileName()));

								} catch (Exception erro) {

									PrintLog.GeraLog(erro.toString());
								}
							}

							// NomeFile can still hold a name from an earlier part of this message
							// when the current part has none.
							if (NomeFile != null) {

								Date dNow = GregorianCalendar.getInstance().getTime();

								SimpleDateFormat simpleData = new SimpleDateFormat("dd-MM-yyyy");

								SimpleDateFormat simpleHora = new SimpleDateFormat("HH:mm:ss");

								DataRenFile = simpleData.format(dNow).replaceAll("-", "");

								HourRenFile = simpleHora.format(dNow).replaceAll(":", "");

								NomeFile = NomeFile.replaceAll("\\\\", "_");

								NomeFile = NomeFile.replaceAll("/", "_");

								NomeFile = NomeFile.replaceAll(" ", "_");

								f = new File(cPastaSalvaXml + "/" + NomeFile);

								if (f.exists() && f.isFile()) {

									f = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_" + NomeFile);

								}

								// Unlike the other branches, the part is written before the
								// extension check, so non-XML files are created and then removed
								// below.
								FileOutputStream fStream = new FileOutputStream(f);

								BufferedOutputStream bstream = new BufferedOutputStream(fStream);

								BufferedInputStream bistream = new BufferedInputStream(stream);

								int nByte;

								while (((nByte = bistream.read()) != -1)) {

									try {

										bstream.write(nByte);

									} catch (Exception erro) {

										PrintLog.GeraLog(erro.toString());

									}

								}

								bstream.flush();

								bstream.close();

								bistream.close();

								fStream.close();

								extensao = getExtensao(f.getName());

								// Only files ending in xml, in any letter case, go through
								// validation; the rest are deleted after being written.
								if ("xml".equals(extensao.toLowerCase())) {

									Boolean ValidaDoc = ValidaDocReceita(f, fStream);

									if (ValidaDoc.equals(false)) {

										// Leaves the message unread for the next run, unless a
										// later part of this message resets the flag.
										lMessLida = false;
										continue;

									}
									lMessLida = true;

								}

								else {

									fStream.close();

									if (f.exists() && f.isFile()) {

										f.delete();

									}

									lMessLida = true;

								}

							} else {
								lMessLida = true;

							}

						}

					} else {
						// Any other processing error is logged with subject and sent date, and the
						// message is marked read so it is not retried.
						PrintLog.GeraLog("Erro: " + ef.toString() + " - " + messages[i].getSubject() + ";"
								+ messages[i].getSentDate());
						lMessLida = true;
					}

				}

				try {
					// Stores the outcome while still inside the branch for unread, unanswered
					// messages; a failure is only logged.
					messages[i].setFlag(Flags.Flag.SEEN, lMessLida);
				} catch (Exception e) {
					PrintLog.GeraLog("Erro: " + e.toString() + " - " + messages[i].getSubject() + ";"
							+ messages[i].getSentDate());
				}

			}

			try {
				// Runs for every message that reaches the end of the loop body, including those
				// just flagged above, and sets SEEN to false for answered messages skipped by the
				// check at the top.
				messages[i].setFlag(Flags.Flag.SEEN, lMessLida);
			} catch (Exception e) {
				PrintLog.GeraLog("Erro: " + e.toString() + " - " + messages[i].getSubject() + ";"
						+ messages[i].getSentDate());
			}

		}

		// ########## FECHANDO A CONEXAO COM O SERVIDOR
		folder.close(true);
		// Folder.close(true) just before this expunges messages marked deleted, then the store
		// connection is released.
		store.close();

		logger.shutdown();
		Log.FinalizaLOG("");
		// Ends the JVM explicitly once the logs are closed, after every message in the search
		// result has been handled.
		System.exit(0);

	}

	/**
	 * Rewrites the saved file, classifies it and moves or deletes it according to its type and the
	 * service answers; returning false tells main to leave the message unread for another try,
	 * true marks it read.
	 */
	private static Boolean ValidaDocReceita(File fDocumento, FileOutputStream fouts) throws Exception {

		File fXmlFile = fDocumento;

		// The timestamp pieces are recomputed here because the rename targets below may need a
		// fresh collision prefix.
		Date dNow = GregorianCalendar.getInstance().getTime();
		SimpleDateFormat simpleData = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat simpleHora = new SimpleDateFormat("HH:mm:ss");
		DataRenFile = simpleData.format(dNow).replaceAll("-", "");
		HourRenFile = simpleHora.format(dNow).replaceAll(":", "");

		PrintLog.GeraLog("Lendo Arquivo: " + fDocumento.getName());

		// Clears the same four proxy properties as main; https.proxyHost and https.proxyPort are
		// not among them, so a proxy set in main stays in place.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyUser");
		System.clearProperty("https.proxyPassword");

		// The caller already closed this stream; closing a FileOutputStream a second time has no
		// effect, and the same holds for the repeated closes below.
		fouts.close();
		cTipoArq = null;

		// Tratamento de arquivos gravados incorretos
		fXmlFile = Conversor(fXmlFile, cPastaSalvaXml);

		// From here on the working file is the "I_"-prefixed copy made by Conversor; the original
		// has been deleted.
		NomeArq = fXmlFile.getName();

		cTipoArq = readTipoXmlFile(fXmlFile);
		// "NAV" ends the check as a success with the "I_" file left in the save folder.
		if ("NAV".equals(cTipoArq)) {
			return true;
		}

		// replaceAll removes every "I_" in the name, not just the prefix, so "I_NFI_1.xml" becomes
		// "NF1.xml".
		NomeArq = NomeArq.replaceAll("I_", "");

		// A file with none of the recognised root elements is moved to the error folder as
		// "INVALIDO_<name>" and reported as a failure, leaving the message unread.
		if (cTipoArq == null) {
			NomeArq = NomeArq.replaceAll("I_", "");

			PrintLog.GeraLog("Arquivo Invalido: " + NomeArq);

			File ArqNaoAut;
			ArqNaoAut = new File(cPastaErro + "/INVALIDO_" + NomeArq);
			if (fouts != null) {
				fouts.flush();
				fouts.close();
			}
			fouts.close();
			if (fXmlFile.exists() && fXmlFile.isFile()) {
				fXmlFile.renameTo(ArqNaoAut);
			}
			if (fXmlFile.exists() && fXmlFile.isFile()) {
				fXmlFile.delete();
			}

			return false;
		}

		// Service invoices and events need no web-service check: the "I_" copy is renamed back
		// into the save folder, with the date and time prefix if the plain name is taken.
		if ("Nfse".equals(cTipoArq)) {

			NomeArq = fXmlFile.getName();
			NomeArq = NomeArq.replaceAll("I_", "");

			File ArqNaoAut;
			ArqNaoAut = new File(cPastaSalvaXml + "/" + NomeArq);
			if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
				ArqNaoAut = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_" + NomeArq);
			}

			if (fouts != null) {
				fouts.flush();
				fouts.close();
			}
			fouts.close();
			if (fXmlFile.exists() && fXmlFile.isFile()) {
				fXmlFile.renameTo(ArqNaoAut);
			}

			return true;

		}

		else if ("Evento".equals(cTipoArq)) {

			NomeArq = fXmlFile.getName();
			NomeArq = NomeArq.replaceAll("I_", "");

			File ArqNaoAut;
			ArqNaoAut = new File(cPastaSalvaXml + "/" + NomeArq);
			if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
				ArqNaoAut = new File(cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_" + NomeArq);
			}

			if (fouts != null) {
				fouts.flush();
				fouts.close();
			}
			fouts.close();
			if (fXmlFile.exists() && fXmlFile.isFile()) {
				fXmlFile.renameTo(ArqNaoAut);
			}

			return true;

		}

		else if ("Nfe".equals(cTipoArq)) {

			// The key comes from chNFe inside infProt, so a file without a protocol block yields a
			// null key.
			chaveDanfe = readXmlFile(fXmlFile);

		}

		else {
			// Anything typed "CTe" reads chCTe from infProt instead.
			chaveDanfe = readXmlFileCte(fXmlFile);
		}

		// Series and emission type are read for both kinds; the emission type stays null when
		// tpEmis is missing or not a number.
		serieDanfe = readSerieXmlFile(fXmlFile);

		TipoEmissao = readTpEmisXmlFile(fXmlFile);

		if ((chaveDanfe != null) && "Nfe".equals(cTipoArq)) {

			// The first two characters of the key, for example "35" from a key starting "35…",
			// pick the service region messages logged later.
			cUFExtenso = chaveDanfe.substring(0, 2);

			// Certificate type "1" uses the status-then-situation pair of queries; every other
			// type goes straight to the NfeConsultaSitNFA3 situation query below.
			if ("1".equals(TipoCertif)) {

				ConsultaStatusServNFe ConsultaStatus = new ConsultaStatusServNFe();
				ConsultaStatus.setChaveNFE(chaveDanfe);
				ConsultaStatus.setSenhaCertificado(SenhaCertif);
				ConsultaStatus.setCaminhoCertificado(CaminhoCert);
				ConsultaStatus.setSerieNFE(serieDanfe);
				ConsultaStatus.setPastaConfig(cPastaConf);
				ConsultaStatus.setTpEmissao(TipoEmissao);
				ConsultaStatus.setIdFederLog(cIdFederFull);
				ConsultaStatus.setPastaLog(cPastaSalvaLog);

				// Proxy data reaches the status query only when UsaProxy is "S".
				if (UsaProxy.equals("S")) {
					ConsultaStatus.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
				}

				// Keys starting with "29" skip the status query: StatusServico is forced to "107"
				// and contRetorno stays null.
				if ((chaveDanfe.substring(0, 2)).equals("29")) {
					StatusServico = "107";
					contRetorno = null;
				} else {
					contRetorno = ConsultaStatusServNFe.ConsultaSituacao(null);

				}
				// A failed status call deletes the saved file and returns false, so the message
				// stays unread and will be downloaded again next run.
				if ("Error".equals(contRetorno)) {
					if (fouts != null) {
						fouts.close();
					}

					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.delete();
					}

					PrintLog.GeraLog("Erro ao Consultar Situação. Verifique log ERRO XML Loader");

					return false;
				}
				// Status is "107" when forced for "29" keys; otherwise it is parsed from the
				// reply, which maps any other value to "000".
				if ((chaveDanfe.substring(0, 2)).equals("29")) {
					StatusServico = "107";
				} else {
					StatusServico = readXmlFromStringStatus(contRetorno);
				}

				// Only with status "107" is the document's own situation queried; otherwise the
				// file is deleted in the else branch below.
				if ("107".equals(StatusServico)) {

					NFeConsultaSitNF ConsultaNFe = new NFeConsultaSitNF();
					ConsultaNFe.setChaveNFE(chaveDanfe);

					ConsultaNFe.setSerieNFE(serieDanfe);
					ConsultaNFe.setSenhaCertificado(SenhaCertif);
					ConsultaNFe.setCaminhoCertificado(CaminhoCert);
					ConsultaNFe.setPastaConfig(cPastaConf);
					ConsultaNFe.setTpEmissao(TipoEmissao);
					ConsultaNFe.setIdFederLog(cIdFederFull);
					ConsultaNFe.setPastaLog(cPastaSalvaLog);

					contRetorno = NFeConsultaSitNF.ConsultaSituacao(null);

					if ("Error".equals(contRetorno)) {

						if (fouts != null) {
							fouts.close();
						}
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.delete();
						}

						PrintLog.GeraLog("Erro ao Consultar Situação. Verifique log ERRO XML Loader");

						return false;
					}

					// The situation code drives the branches below: "100" and "999" are compared
					// as text, every other value is parsed as an integer.
					SitNfe = readXmlFromString(contRetorno);

					// An authorised document is moved within the save folder as "NFE_<name>"; if
					// that name exists, the timestamped name drops the "NFE_" prefix.
					if ("100".equals(SitNfe)) {

						NomeArq = NomeArq.replaceAll("I_", "");

						File ArqNaoAut;
						ArqNaoAut = new File(cPastaSalvaXml + "/NFE_" + NomeArq);
						if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
							ArqNaoAut = new File(
									cPastaSalvaXml + "/" + DataRenFile + "_" + HourRenFile + "_" + NomeArq);
						}

						if (fouts != null) {
							fouts.flush();
							fouts.close();
						}
						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.renameTo(ArqNaoAut);
						}

						return true;
					} else if ("999".equals(SitNfe)) {
						if (fouts != null) {
							fouts.close();
						}
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.delete();
						}
						return false;
					} else {

						// A non-numeric or null situation throws NumberFormatException, which
						// propagates out of this method to main's handlers.
						Integer SitNFeReturn = Integer.parseInt(SitNfe);

						// Codes from 200 upward end the file's processing: 731 moves it to the
						// error folder as "CHAVE_ANTIGA_<name>", any other is logged and the file
						// deleted, and both return true so the message is marked read.
						if (SitNFeReturn >= 200) {

							if (SitNFeReturn == 731) {
								NomeArq = NomeArq.replaceAll("I_", "");
								File ArqNaoAut;
								ArqNaoAut = new File(cPastaErro + "/CHAVE_ANTIGA_" + NomeArq);
								if (fouts != null) {
									fouts.flush();
									fouts.close();
								}
								fouts.close();
								if (fXmlFile.exists() && fXmlFile.isFile()) {
									fXmlFile.renameTo(ArqNaoAut);
								}

								return true;

							} else {
								// The logged text comes from readXmlFromStringDesc, which looks
								// for retConsStatServ in the reply.
								PrintLog.GeraLog(readXmlFromStringDesc(contRetorno));
							}

							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.delete();
							}
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							return true;
						} else if (SitNFeReturn == 101) {
							NomeArq = NomeArq.replaceAll("I_", "");
							PrintLog.GeraLog("NF-e Cancelada - Movendo para pasta de Erro: " + NomeArq);

							File ArqNaoAut;
							ArqNaoAut = new File(cPastaErro + "/CANC_" + NomeArq);
							if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
								ArqNaoAut = new File(
										cPastaErro + "/" + DataRenFile + "_" + HourRenFile + "_" + NomeArq);
							}
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.renameTo(ArqNaoAut);
							}
							return true;
						} else {
							// Any remaining code below 200 moves the file to the error folder as
							// "NFE_NAUTORIZ_<name>"; the log line shows the name before "I_" is
							// removed.
							PrintLog.GeraLog("Arquivo Nao Autorizado: " + NomeArq);

							NomeArq = NomeArq.replaceAll("I_", "");
							File ArqNaoAut;
							ArqNaoAut = new File(cPastaErro + "/NFE_NAUTORIZ_" + NomeArq);
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.renameTo(ArqNaoAut);
							}

							return true;
						}
					}

				} else {

					// Status other than "107": the saved file is deleted and false is returned, so
					// the message will be downloaded and checked again next run.
					fouts.close();
					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.delete();
					}
					// With the status mapped to "000", the value 0 is below 200, so the region
					// message for the key's prefix is logged instead of the reply's reason text.
					if (Integer.parseInt(StatusServico) >= 200) {
						PrintLog.GeraLog(readXmlFromStringDesc(contRetorno));
					} else {

						// The region is picked by the key's first two characters; a prefix in none
						// of these lists logs nothing extra.
						if (cUFExtenso.equals("13")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ AM");
						}

						if (cUFExtenso.equals("29")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ BA");
						}

						if (cUFExtenso.equals("23")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ CE");
						}

						if (cUFExtenso.equals("52")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ GO");
						}

						if (cUFExtenso.equals("31")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MG");
						}

						if (cUFExtenso.equals("50")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MS");
						}

						if (cUFExtenso.equals("51")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MT");
						}

						if (cUFExtenso.equals("26")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ PE");
						}

						if (cUFExtenso.equals("41")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ PR");
						}

						if (cUFExtenso.equals("43")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ RS");
						}

						if (cUFExtenso.equals("35")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ SP");
						}

						if (cUFExtenso.equals("21") || cUFExtenso.equals("15") || cUFExtenso.equals("22")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");
						}

						if (cUFExtenso.equals("32") || cUFExtenso.equals("12") || cUFExtenso.equals("27")
								|| cUFExtenso.equals("16") || cUFExtenso.equals("53") || cUFExtenso.equals("25")
								|| cUFExtenso.equals("33") || cUFExtenso.equals("11") || cUFExtenso.equals("14")
								|| cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17")
								|| cUFExtenso.equals("24")) {
							PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ VIRTUAL RS (SVRS)");
						}

					}

					return false;
				}
			}

			else {
				// This query gets only key, password, series and config folder; it receives no
				// proxy, log or emission-type settings.
				NfeConsultaSitNFA3 ConsultaNFe = new NfeConsultaSitNFA3();
				ConsultaNFe.setChaveNFE(chaveDanfe);
				ConsultaNFe.setSenhaCertificado(SenhaCertif);
				ConsultaNFe.setSerieNFE(serieDanfe);
				ConsultaNFe.setPastaConfig(cPastaConf);

				contRetorno = NfeConsultaSitNFA3.ConsultaSituacao(null);

				if ("Error".equals(contRetorno)) {
					fouts.close();
					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.delete();
					}

					PrintLog.GeraLog("Erro ao Consultar Situação. Verifique log ERRO XML Loader");

					return false;
				}

				SitNfe = readXmlFromString(contRetorno);
				if ("100".equals(SitNfe)) {

					NomeArq = NomeArq.replaceAll("I_", "");

					File ArqNaoAut;
					// Here an authorised file keeps its plain name without the "NFE_" prefix, and
					// no collision check is made before the rename.
					ArqNaoAut = new File(cPastaSalvaXml + "/" + NomeArq);
					if (fouts != null) {
						fouts.flush();
						fouts.close();
					}
					fouts.close();
					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.renameTo(ArqNaoAut);
					}
					fouts.close();
					return true;

				} else if ("999".equals(SitNfe)) {
					fouts.close();
					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.delete();
					}
					return false;
				} else {

					// The codes are handled the same way as in the first path, except that an
					// unauthorised file is not logged before the move.
					Integer SitNFeReturn = Integer.parseInt(SitNfe);

					if (SitNFeReturn >= 200) {

						if (SitNFeReturn == 731) {
							NomeArq = NomeArq.replaceAll("I_", "");
							File ArqNaoAut;
							ArqNaoAut = new File(cPastaErro + "/CHAVE_ANTIGA_" + NomeArq);
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.renameTo(ArqNaoAut);
							}

							return true;

						} else {
							PrintLog.GeraLog(readXmlFromStringDesc(contRetorno));
						}

						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.delete();
						}
						if (fouts != null) {
							fouts.flush();
							fouts.close();
						}
						fouts.close();
						return true;
					} else if (SitNFeReturn == 101) {
						NomeArq = NomeArq.replaceAll("I_", "");
						PrintLog.GeraLog("NF-e Cancelada - Movendo para pasta de Erro: " + NomeArq);

						File ArqNaoAut;
						ArqNaoAut = new File(cPastaErro + "/CANC_" + NomeArq);
						// In this path the timestamped collision name keeps the "_CANC_" marker,
						// unlike the NF-e path above.
						if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
							ArqNaoAut = new File(
									cPastaErro + "/" + DataRenFile + "_" + HourRenFile + "_CANC_" + NomeArq);
						}
						if (fouts != null) {
							fouts.flush();
							fouts.close();
						}
						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.renameTo(ArqNaoAut);

						}
						return true;
					} else {
						NomeArq = NomeArq.replaceAll("I_", "");
						File ArqNaoAut;
						ArqNaoAut = new File(cPastaErro + "/NFE_NAUTORIZ_" + NomeArq);
						if (fouts != null) {
							fouts.flush();
							fouts.close();
						}
						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.renameTo(ArqNaoAut);
						}

						return true;
					}
				}
			}

		} else {
			// ################ VALIDANDO CT-E
			if (chaveDanfe != null) {

				// CT-e path: the key prefix and a name with spaces replaced are prepared, then the
				// CT-e status service is queried, with no special case for any key prefix.
				cUFExtenso = chaveDanfe.substring(0, 2);
				NomeArq = fXmlFile.getName();
				NomeArq = NomeArq.replaceAll(" ", "_");

				ConsultaStatusServCTe ConsultaStatusCte = new ConsultaStatusServCTe();

				ConsultaStatusCte.setChaveNFE(chaveDanfe);
				ConsultaStatusCte.setSerieCTE(serieDanfe);
				ConsultaStatusCte.setSenhaCertificado(SenhaCertif);
				ConsultaStatusCte.setCaminhoCertificado(CaminhoCert);
				ConsultaStatusCte.setPastaConfig(cPastaConf);
				ConsultaStatusCte.setIdFederLog(cIdFederFull);
				ConsultaStatusCte.setPastaLog(cPastaSalvaLog);

				// A failed status call deletes the file and returns false without closing fouts
				// first, which is already closed anyway.
				contRetorno = ConsultaStatusServCTe.ConsultaSituacao(null);

				if ("Error".equals(contRetorno)) {

					if (fXmlFile.exists() && fXmlFile.isFile()) {
						fXmlFile.delete();
					}

					PrintLog.GeraLog("Erro ao Consultar Status do Serviço CT-e. Verifique log ERRO XML Loader");

					return false;
				}

				// The CT-e status helper returns the raw cStat, so any value other than "107"
				// keeps its original number for the check below.
				StatusServico = readXmlFromStringStatusCte(contRetorno);

				if ("107".equals(StatusServico)) {
					CTeConsultaStatusServicoA1 ConsultaCTe = new CTeConsultaStatusServicoA1();
					ConsultaCTe.setChaveNFE(chaveDanfe);
					ConsultaCTe.setSerieCTE(serieDanfe);
					ConsultaCTe.setSenhaCertificado(SenhaCertif);
					ConsultaCTe.setCaminhoCertificado(CaminhoCert);
					ConsultaCTe.setPastaConfig(cPastaConf);
					ConsultaCTe.setIdFederLog(cIdFederFull);
					ConsultaCTe.setPastaLog(cPastaSalvaLog);

					// Only with status "107" is the CT-e situation queried.
					contRetorno = CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(null);

					if ("Error".equals(contRetorno)) {
						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.delete();
						}

						PrintLog.GeraLog("Erro ao Consultar Situação. Verifique log ERRO XML Loader");

						return false;
					}

					SitCte = readXmlFromStringCTe(contRetorno);

					// An authorised CT-e goes to the save folder as "CTE_<name>", and on a
					// collision the timestamp goes after the "CTE_" prefix.
					if ("100".equals(SitCte)) {

						NomeArq = NomeArq.replaceAll("I_", "");

						File ArqNaoAut;
						ArqNaoAut = new File(cPastaSalvaXml + "/CTE_" + NomeArq);
						if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
							ArqNaoAut = new File(cPastaSalvaXml + "/CTE_" + DataRenFile + "_" + HourRenFile + "_" + NomeArq);
						}

						if (fouts != null) {
							fouts.flush();
							fouts.close();
						}
						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.renameTo(ArqNaoAut);
						}

						return true;

					} else {
						Integer SitCTeReturn = Integer.parseInt(SitCte);

						// For CT-e, codes from 200 upward other than 731 delete the file and
						// return false, so the message is retried, unlike the NF-e path, which
						// marks such messages read.
						if (SitCTeReturn >= 200) {

							if (SitCTeReturn == 731) {

								NomeArq = NomeArq.replaceAll("I_", "");
								File ArqNaoAut;
								ArqNaoAut = new File(cPastaErro + "/CHAVE_ANTIGA_" + NomeArq);
								if (fouts != null) {
									fouts.flush();
									fouts.close();
								}
								fouts.close();
								if (fXmlFile.exists() && fXmlFile.isFile()) {
									fXmlFile.renameTo(ArqNaoAut);
								}

								return true;

							}

							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.delete();
							}

							return false;

						} else if (SitCTeReturn == 101) {
							// Cancelled CT-e files go to the error folder as "CANC_<name>", with
							// "_CANC_" kept after the timestamp on a collision.
							NomeArq = NomeArq.replaceAll("I_", "");
							PrintLog.GeraLog("CT-e Cancelado - Movendo para pasta de Erro: " + NomeArq);
							File ArqNaoAut;
							ArqNaoAut = new File(cPastaErro + "/CANC_" + NomeArq);
							if (ArqNaoAut.exists() && ArqNaoAut.isFile()) {
								ArqNaoAut = new File(
										cPastaErro + "/" + DataRenFile + "_" + HourRenFile + "_CANC_" + NomeArq);
							}
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.renameTo(ArqNaoAut);
							}
							return true;
						} else {
							// Remaining codes below 200 move the file to the error folder as
							// "CTE_NAUTORIZ_<name>".
							PrintLog.GeraLog("Arquivo Nao Autorizado: " + NomeArq);

							NomeArq = NomeArq.replaceAll("I_", "");
							File ArqNaoAut;
							ArqNaoAut = new File(cPastaErro + "/CTE_NAUTORIZ_" + NomeArq);
							if (fouts != null) {
								fouts.flush();
								fouts.close();
							}
							fouts.close();
							if (fXmlFile.exists() && fXmlFile.isFile()) {
								fXmlFile.renameTo(ArqNaoAut);
							}

							return true;

						}
					}

				} else {

					// A status of 200 or more deletes the file and returns true; a lower non-107
					// status leaves the "I_" file in the save folder and returns false after
					// logging the region.
					if (Integer.parseInt(StatusServico) >= 200) {

						fouts.close();
						if (fXmlFile.exists() && fXmlFile.isFile()) {
							fXmlFile.delete();
						}

						return true;

					}
					if (cUFExtenso.equals("31")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MG");
					}

					if (cUFExtenso.equals("35")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ SP");
					}

					if (cUFExtenso.equals("43")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ RS");
					}

					if (cUFExtenso.equals("50")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MS");
					}

					if (cUFExtenso.equals("51")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MT");
					}

					if (cUFExtenso.equals("41")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ PR");
					}

					if (cUFExtenso.equals("26") || cUFExtenso.equals("14") || cUFExtenso.equals("16")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");
					}

					if (cUFExtenso.equals("27") || cUFExtenso.equals("13") || cUFExtenso.equals("29")
							|| cUFExtenso.equals("23") || cUFExtenso.equals("32") || cUFExtenso.equals("52")
							|| cUFExtenso.equals("21") || cUFExtenso.equals("25") || cUFExtenso.equals("22")
							|| cUFExtenso.equals("33") || cUFExtenso.equals("24") || cUFExtenso.equals("11")
							|| cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17")) {
						PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ VIRTUAL RS (SVRS)");
					}

					return false;

				}

			} // Fim do IF para CT-e
			else {

				// A CT-e-typed file without a chCTe key is moved to the error folder as
				// "ARQ_NAO_VALID_SRF_<name>" and reported as handled.
				NomeArq = NomeArq.replaceAll("I_", "");
				PrintLog.GeraLog("Arquivo INVÁLIDO - NÃO VALIDADO NA RECEITA - Sem Chave: " + NomeArq);
				File ArqNaoAut;
				ArqNaoAut = new File(cPastaErro + "/ARQ_NAO_VALID_SRF_" + NomeArq);
				if (fouts != null) {
					fouts.flush();
					fouts.close();
				}

				fouts.close();
				if (fXmlFile.exists() && fXmlFile.isFile()) {
					fXmlFile.renameTo(ArqNaoAut);
				}

				return true;

			}
		}

	} // FIM doc da receita

	/**
	 * Parses a situation reply and returns cStat from the last retConsSitNFe element found,
	 * logging cStat and xMotivo; a parse failure or missing element returns null.
	 */
	private static String readXmlFromString(String contRetorno) throws ParserConfigurationException, SAXException,
			IOException, Exception {

		String cStatus = null;
		String cMotivo = null;
		String cChaveDoc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Comments and ignorable whitespace are dropped and CDATA is merged into text, so
		// getTagValue sees the value as the first child node.
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setCoalescing(true);
		dbf.setExpandEntityReferences(true);

		DocumentBuilder db = dbf.newDocumentBuilder();

		// A null reply, as after the "29" shortcut, makes getBytes throw before the try, so the
		// exception leaves this method.
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

		try {

			Document strXML = db.parse(is);

			NodeList nlConsulta = strXML.getElementsByTagName("retConsSitNFe");

			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

				Node nNode = nlConsulta.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					cStatus = getTagValue("cStat", eElement);
					cMotivo = getTagValue("xMotivo", eElement);
					cChaveDoc = getTagValue("chNFe", eElement);

				}
			}

			PrintLog.GeraLog("Situação NFe: " + cStatus + " - " + cMotivo);

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFromString");

		}

		return cStatus;

	}

	/**
	 * Same as readXmlFromString but for CT-e replies: reads cStat from retConsSitCTe with default
	 * parser settings.
	 */
	private static String readXmlFromStringCTe(String contRetorno) throws ParserConfigurationException, SAXException,
			IOException, Exception {

		String cStatus = null;
		String cMotivo = null;
		String cChaveDoc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

		try {

			Document strXML = db.parse(is);

			NodeList nlConsulta = strXML.getElementsByTagName("retConsSitCTe");

			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

				Node nNode = nlConsulta.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					cStatus = getTagValue("cStat", eElement);
					cMotivo = getTagValue("xMotivo", eElement);
					cChaveDoc = getTagValue("chCTe", eElement);

				}
			}

			PrintLog.GeraLog("Situação CTe: " + cStatus + " - " + cMotivo);

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFromStringCTe");

		}

		return cStatus;
	}

	/**
	 * Parses a status reply; the reply is trimmed first so leading whitespace does not break the
	 * XML declaration.
	 */
	private static String readXmlFromStringStatus(String contRetorno)
			throws ParserConfigurationException, SAXException, IOException, Exception {

		String cStatus = null;
		String cMotivo = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		try {

			Document strXML = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");

			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

				Node nNode = nlConsulta.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					cStatus = getTagValue("cStat", eElement);

					cMotivo = getTagValue("xMotivo", eElement);

				}
			}
			// Any status other than "107" is logged and replaced by "000"; for example a cStat of
			// "108" is returned as "000", which the caller parses as 0.
			if (!"107".equals(cStatus)) {
				PrintLog.GeraLog("Erro: " + cStatus + " - " + cMotivo);
				cStatus = "000";
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFromStringStatus");
		}

		return cStatus;

	}

	/**
	 * Returns xMotivo from the last retConsStatServ element, or null when the reply holds no such
	 * element or cannot be parsed.
	 */
	private static String readXmlFromStringDesc(String contRetorno)
			throws ParserConfigurationException, SAXException, IOException, Exception {
		String cMotivoOFF = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		try {

			Document strXML = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

				Node nNode = nlConsulta.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					cMotivoOFF = getTagValue("xMotivo", eElement);

				}
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFromStringDesc");

		}
		return cMotivoOFF;

	}

	/**
	 * CT-e status reader: reads cStat from retConsStatServCte and logs values other than "107",
	 * but returns the raw code without mapping it.
	 */
	private static String readXmlFromStringStatusCte(String contRetorno) throws ParserConfigurationException,
			SAXException, IOException, Exception {

		String cStatus = null;
		String cMotivo = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream is = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

		try {

			Document strXML = db.parse(is);

			NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");

			for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

				Node nNode = nlConsulta.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;

					cStatus = getTagValue("cStat", eElement);
					cMotivo = getTagValue("xMotivo", eElement);

				}
			}

			if (!"107".equals(cStatus)) {
				PrintLog.GeraLog("Erro ao Consultar Status: " + cStatus + " - " + cMotivo);

			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFromStringStatusCte");

		}

		return cStatus;

	}

	/**
	 * Returns the serie text from the last ide element in the file, or null when none is found or
	 * the file cannot be parsed.
	 */
	private static String readSerieXmlFile(File cArquivo) throws IOException, Exception {

		String SerieNFE = null;

		try {

			if (cArquivo.getName() != "null") {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("ide");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						SerieNFE = getTagValue("serie", eElement);

					}
				}

				return SerieNFE;

			} else {
				return SerieNFE;
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readSerieXmlFile");

		}

		return SerieNFE;
	}

	private static Integer readTpEmisXmlFile(File cArquivo) throws IOException, Exception {

		Integer TpEmisNFE = null;

		try {
			if (cArquivo.getName() != "null") {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("ide");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						// A missing tpEmis makes getTagValue return null, and parseInt(null)
						// throws NumberFormatException, which the catch turns into a null result.
						TpEmisNFE = Integer.parseInt(getTagValue("tpEmis", eElement));

					}
				}

				return TpEmisNFE;

			} else {
				return TpEmisNFE;
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readTpEmisXmlFile");

		}

		return TpEmisNFE;
	}

	/**
	 * Reads chCTe from the last infProt element; without a protocol block the key is null and the
	 * caller takes the no-key path.
	 */
	private static String readXmlFileCte(File cArquivo) throws IOException, Exception {
		String chaveNFE = null;

		try {

			if (cArquivo.getName() != "null") {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("infProt");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						chaveNFE = getTagValue("chCTe", eElement);

					}
				}

				return chaveNFE;

			} else {
				return chaveNFE;
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFileCte");

		}

		return chaveNFE;
	}

	/**
	 * Reads chNFe from the last infProt element in the same way; a null key skips every NF-e
	 * query.
	 */
	private static String readXmlFile(File cArquivo) throws IOException, Exception {
		String chaveNFE = null;

		try {
			if (cArquivo.getName() != "null") {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("infProt");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						chaveNFE = getTagValue("chNFe", eElement);

					}
				}

				return chaveNFE;

			} else {
				return chaveNFE;
			}

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFile");

		}

		return chaveNFE;
	}

	/**
	 * Decides the document type from the root elements present; it reads the file only to classify
	 * it and never changes it.
	 */
	private static String readTipoXmlFile(File cArquivo) throws IOException, Exception {
		// Tipo de Arquivo... CTe, NFe
		String TipoArquivo = null;
		boolean logCTe = false;
		boolean logNFe = false;
		boolean logNFSe = false;
		boolean logEvento = false;
		boolean logEventoCTe = false;
		// A file that does not exist counts as "NAV", which the caller treats as success without
		// moving anything.
		if (!cArquivo.exists()) {
			return "NAV";
		}

		try {
			if (cArquivo.getName() != "null") {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// With namespace awareness on, getElementsByTagName matches the qualified name as
				// written, while Nfse is matched by local name in any namespace.
				dbFactory.setNamespaceAware(true);
				// Rejeita DOCTYPE para evitar entidades externas em anexos recebidos
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				try {
					// A parse failure is only logged; all flags stay false, so the method returns
					// null and the caller files the document as invalid.
					Document doc = dBuilder.parse(cArquivo);
					doc.getDocumentElement().normalize();
					if (doc.toString() != null) {

						NodeList nodeCTe = doc.getElementsByTagName("CTe");
						NodeList nodeNFe = doc.getElementsByTagName("nfeProc");

						NodeList nodeNFSe = doc.getElementsByTagNameNS("*", "Nfse");
						NodeList nodeEvento = doc.getElementsByTagName("evento");
						NodeList nodeEventoCTe = doc.getElementsByTagName("eventoCTe");

						if (nodeNFSe.getLength() > 0) {
							logNFSe = true;
						} else {
							logNFSe = false;
						}
						logCTe = nodeCTe.getLength() > 0;
						logNFe = nodeNFe.getLength() > 0;
						logEvento = nodeEvento.getLength() > 0;
						logEventoCTe = nodeEventoCTe.getLength() > 0;
					}
				} catch (Exception e) {
					PrintLog.GeraLog(e.toString());
					PrintLog.GeraLog("Erro Função readTipoXmlFile");

				}

			}
		} catch (Exception e) {
			// Reached when the factory cannot be set up, for example if the DOCTYPE feature is not
			// supported; "NAV" is returned.
			PrintLog.GeraLog("Não Foi possível ler o Arquivo: " + cArquivo.getName() + ". Formato inválido");
			PrintLog.GeraLog("Função readTipoXmlFile");

			return "NAV";

		}

		// The first match wins in this order, so a file holding both CTe and evento elements is
		// typed "CTe", and eventoCTe falls back to the same "Evento" type.
		if (logCTe) {
			TipoArquivo = "CTe";
		} else if (logNFe) {
			TipoArquivo = "Nfe";
		}

		else if (logNFSe) {
			TipoArquivo = "Nfse";
		}

		else if (logEvento) {
			TipoArquivo = "Evento";
		}

		else if (logEventoCTe) {
			TipoArquivo = "Evento";
		}

		else {
			TipoArquivo = null;
		}

		return TipoArquivo;
	}

	// Fim função Tipo de Arquivo

	private static String getTagValue(String sTag, Element eElement) throws IOException, Exception {

		// Returns the value of the first child node of the first descendant named sTag; a missing
		// tag or empty element throws NullPointerException inside, which is logged and gives null.
		String cRetorno = null;

		try {

			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

			Node nValue = nlList.item(0);

			cRetorno = nValue.getNodeValue();

		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função getTagValue - TAG: " + sTag);

		}

		return cRetorno;

	}

	/**
	 * Returns the text after the last dot, for example "XML" for "a.b.XML", or an empty string
	 * when there is no dot.
	 */
	private static String getExtensao(String caminho) {

		int pos = caminho.lastIndexOf('.');
		if (pos > -1) {
			return caminho.substring(pos + 1);
		} else {
			return "";
		}
	}

	/**
	 * Maps the index to a param tag of the first ttDadosXMLLoader element and returns its text; an
	 * index outside 1 to 26 matches no case, so the loop goes on to later elements and the method
	 * returns null.
	 */
	public static String readXmlParam(File cArquivo, int iTipo) throws IOException, Exception {
		try {

			if (cArquivo.getName() != "null") {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						// The case numbers are not the tag numbers: 1 to 3 give param_6 to
						// param_8, 4 gives param_3, 10 and 11 give param_1 and param_2, and 13
						// upward match their own numbers.
						switch (iTipo) {
						case 1:
							return getTagValue("param_6", eElement);
						case 2:
							return getTagValue("param_7", eElement);
						case 3:
							return getTagValue("param_8", eElement);
						case 4:
							return getTagValue("param_3", eElement);
						case 5:
							return getTagValue("param_12", eElement);
						case 6:
							return getTagValue("param_11", eElement);
						case 7:
							return getTagValue("param_9", eElement);
						case 8:
							return getTagValue("param_4", eElement);
						case 9:
							return getTagValue("param_5", eElement);
						case 10:
							return getTagValue("param_1", eElement);
						case 11:
							return getTagValue("param_2", eElement);
						case 12:
							return getTagValue("param_10", eElement);
						case 13:
							return getTagValue("param_13", eElement);
						case 14:
							return getTagValue("param_14", eElement);
						case 15:
							return getTagValue("param_15", eElement);
						case 16:
							return getTagValue("param_16", eElement);
						case 17:
							return getTagValue("param_17", eElement);
						case 18:
							return getTagValue("param_18", eElement);
						case 19:
							return getTagValue("param_19", eElement);
						case 20:
							return getTagValue("param_20", eElement);
						case 21:
							return getTagValue("param_21", eElement);
						case 22:
							return getTagValue("param_22", eElement);
						case 23:
							return getTagValue("param_23", eElement);
						case 24:
							return getTagValue("param_24", eElement);
						case 25:
							return getTagValue("param_25", eElement);
						case 26:
							return getTagValue("param_26", eElement);
						}

					}
				}
			}
		} catch (Exception e) {
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlParam");

		}

		// Reached when no element matched or an exception was logged.
		return null;
	}

	/**
	 * Copies the file line by line as UTF-8 into "<folder>/I_<name>" and deletes the original; for
	 * example "nota.xml" becomes "<folder>/I_nota.xml", and the copy is returned.
	 */
	public static File Conversor(File cArqEntrada, String cDirEntrada) throws Exception {
		File cArqSaida = new File(cDirEntrada + "/I_" + cArqEntrada.getName());
		BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(cArqEntrada), "UTF-8"));
		BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(cArqSaida), "UTF-8"));
		String linha = br.readLine();
		while (linha != null) {
			// The literal three-character sequence is removed wherever it appears on a line, not
			// only at the start of the file.
			linha = linha.replace("ï»¿", "");

			bw.write(linha);
			// newLine writes the platform line separator, so the copy's line endings can differ
			// from the original's, and the last line always ends with one.
			bw.newLine();
			linha = br.readLine();
		}
		bw.flush();
		bw.close();
		bw.close();
		try {
			br.close();
		} catch (Exception ex) {
			PrintLog.GeraLog(ex.toString());
		}
		// The original is deleted only after the copy is closed, so a failed copy leaves the
		// source in place.
		if (cArqEntrada.exists() && cArqEntrada.isFile()) {
			cArqEntrada.delete();
		}

		bw.close();

		return cArqSaida;
	}

	// Fim Função Converte arquivo

	public static void descriptoGrafaArquivo(String[] args) throws IOException {

		// Each setting goes through three steps in order: Base64 decode, removal of control
		// characters, then removal of the literal text "&#0;"; the first twenty are processed
		// unconditionally, the five Linux ones only when present.
		DeCriptohost = Base64Coder.decodeString(Criptohost);
		DeCriptouser = Base64Coder.decodeString(Criptouser);
		DeCriptopassword = Base64Coder.decodeString(Criptopassword);
		DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml);
		DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif);
		DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
		DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert);
		DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro);
		DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf);
		DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo);
		DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo);
		DeCriptocIdFeder = Base64Coder.decodeString(CriptocIdFeder);
		DeCriptoTipoMail = Base64Coder.decodeString(CriptoTipoMail);
		DeCriptoUsaProxy = Base64Coder.decodeString(CriptoUsaProxy);
		DeCriptoServerProxy = Base64Coder.decodeString(CriptoServerProxy);
		DeCriptoPortaProxy = Base64Coder.decodeString(CriptoPortaProxy);
		DeCriptoUserProxy = Base64Coder.decodeString(CriptoUserProxy);
		DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy);
		DeCriptocIdFederFull = Base64Coder.decodeString(CriptocIdFederFull);
		DeCriptocPastaLog = Base64Coder.decodeString(CriptocPastaLog);

		// ################## removendo caracter de controle
		DeCriptohost = DeCriptohost.replaceAll("\\p{Cc}", "");
		// \p{Cc} matches control characters such as NUL, tab and line breaks, so a decoded value
		// like "imap.host\n" becomes "imap.host".
		DeCriptouser = DeCriptouser.replaceAll("\\p{Cc}", "");
		DeCriptopassword = DeCriptopassword.replaceAll("\\p{Cc}", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("\\p{Cc}", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("\\p{Cc}", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("\\p{Cc}", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("\\p{Cc}", "");
		DeCriptocIdFeder = DeCriptocIdFeder.replaceAll("\\p{Cc}", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("\\p{Cc}", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("\\p{Cc}", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("\\p{Cc}", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("\\p{Cc}", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
		DeCriptocIdFederFull = DeCriptocIdFederFull.replaceAll("\\p{Cc}", "");
		DeCriptocPastaLog = DeCriptocPastaLog.replaceAll("\\p{Cc}", "");
		// ########## removendo null

		DeCriptohost = DeCriptohost.replaceAll("&#0;", "");
		// This removes the five-character text "&#0;" itself, not a NUL character, which the
		// previous step already handled.
		DeCriptouser = DeCriptouser.replaceAll("&#0;", "");
		DeCriptopassword = DeCriptopassword.replaceAll("&#0;", "");
		DeCriptocPastaSalvaXml = DeCriptocPastaSalvaXml.replaceAll("&#0;", "");
		DeCriptoTipoCertif = DeCriptoTipoCertif.replaceAll("&#0;", "");
		DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
		DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");
		DeCriptocPastaErro = DeCriptocPastaErro.replaceAll("&#0;", "");
		DeCriptocPastaConf = DeCriptocPastaConf.replaceAll("&#0;", "");
		DeCriptocEpCodigo = DeCriptocEpCodigo.replaceAll("&#0;", "");
		DeCriptocEstabCodigo = DeCriptocEstabCodigo.replaceAll("&#0;", "");
		DeCriptocIdFeder = DeCriptocIdFeder.replaceAll("&#0;", "");
		DeCriptoTipoMail = DeCriptoTipoMail.replaceAll("&#0;", "");
		DeCriptoUsaProxy = DeCriptoUsaProxy.replaceAll("&#0;", "");
		DeCriptoServerProxy = DeCriptoServerProxy.replaceAll("&#0;", "");
		DeCriptoPortaProxy = DeCriptoPortaProxy.replaceAll("&#0;", "");
		DeCriptoUserProxy = DeCriptoUserProxy.replaceAll("&#0;", "");
		DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");
		DeCriptocIdFederFull = DeCriptocIdFederFull.replaceAll("&#0;", "");
		DeCriptocPastaLog = DeCriptocPastaLog.replaceAll("&#0;", "");

		// #######################

		if (CriptoCaminhoCertLinux != null) {
			// Linux settings are optional: when their tag was missing the decoded field stays null
			// and main uses it only if the "S" argument was given.
			DeCriptoCaminhoCertLinux = Base64Coder.decodeString(CriptoCaminhoCertLinux);

			DeCriptoCaminhoCertLinux = DeCriptoCaminhoCertLinux.replaceAll("\\p{Cc}", "");
			DeCriptoCaminhoCertLinux = DeCriptoCaminhoCertLinux.replaceAll("&#0;", "");

		}

		if (CriptocPastaConfLinux != null) {
			DeCriptocPastaConfLinux = Base64Coder.decodeString(CriptocPastaConfLinux);
			DeCriptocPastaConfLinux = DeCriptocPastaConfLinux.replaceAll("\\p{Cc}", "");
			DeCriptocPastaConfLinux = DeCriptocPastaConfLinux.replaceAll("&#0;", "");
		}

		if (CriptocPastaSalvaXmlLinux != null) {
			DeCriptocPastaSalvaXmlLinux = Base64Coder.decodeString(CriptocPastaSalvaXmlLinux);
			DeCriptocPastaSalvaXmlLinux = DeCriptocPastaSalvaXmlLinux.replaceAll("\\p{Cc}", "");
			DeCriptocPastaSalvaXmlLinux = DeCriptocPastaSalvaXmlLinux.replaceAll("&#0;", "");

		}

		if (CriptocPastaErroLinux != null) {
			DeCriptocPastaErroLinux = Base64Coder.decodeString(CriptocPastaErroLinux);
			DeCriptocPastaErroLinux = DeCriptocPastaErroLinux.replaceAll("\\p{Cc}", "");
			DeCriptocPastaErroLinux = DeCriptocPastaErroLinux.replaceAll("&#0;", "");

		}
		if (CriptocPastaLogLinux != null) {
			DeCriptocPastaLogLinux = Base64Coder.decodeString(CriptocPastaLogLinux);

			DeCriptocPastaLogLinux = DeCriptocPastaLogLinux.replaceAll("\\p{Cc}", "");
			DeCriptocPastaLogLinux = DeCriptocPastaLogLinux.replaceAll("&#0;", "");

		}

	}

	// Retira os caracteres acentuados do nome dos arquivos
	public static String alteraCaractereEspecial(String xml) {
		// Each entry is a regex with the symbol escaped; every match is replaced by an underscore
		// before the accented letters are mapped to plain ones.
		String[] caractereBranco = { "\\º", "\\*", "\\'", "\\º", "\\&", "\\°", "\\§", "\\ª", "\\Ø", "\\ø" };
		for (int i = 0; i < caractereBranco.length; i++) {
			xml = xml.replaceAll(caractereBranco[i], "_");
		}
		// Lower-case accented letters map to their base letter, for example "ação" becomes "acao".
		xml = xml.replaceAll("à", "a");
		xml = xml.replaceAll("ã", "a");
		xml = xml.replaceAll("á", "a");
		xml = xml.replaceAll("â", "a");
		xml = xml.replaceAll("ä", "a");
		xml = xml.replaceAll("è", "e");
		xml = xml.replaceAll("ê", "e");
		xml = xml.replaceAll("é", "e");
		xml = xml.replaceAll("ë", "e");
		xml = xml.replaceAll("í", "i");
		xml = xml.replaceAll("ï", "i");
		xml = xml.replaceAll("ì", "i");
		xml = xml.replaceAll("õ", "o");
		xml = xml.replaceAll("ó", "o");
		xml = xml.replaceAll("ò", "o");
		xml = xml.replaceAll("ô", "o");
		xml = xml.replaceAll("ö", "o");
		xml = xml.replaceAll("ú", "u");
		xml = xml.replaceAll("ù", "u");
		xml = xml.replaceAll("ü", "u");
		xml = xml.replaceAll("ç", "c");
		xml = xml.replaceAll("ñ", "n");

		// Upper-case letters are mapped the same way, for example "ÇÃO" becomes "CAO".
		xml = xml.replaceAll("À", "A");
		xml = xml.replaceAll("Ã", "A");
		xml = xml.replaceAll("Á", "A");
		xml = xml.replaceAll("Â", "A");
		xml = xml.replaceAll("Ä", "A");
		xml = xml.replaceAll("È", "E");
		xml = xml.replaceAll("Ê", "E");
		xml = xml.replaceAll("É", "E");
		xml = xml.replaceAll("Ë", "E");
		xml = xml.replaceAll("Í", "I");
		xml = xml.replaceAll("Ì", "I");
		xml = xml.replaceAll("Ï", "I");
		xml = xml.replaceAll("Ô", "O");
		xml = xml.replaceAll("Ó", "O");
		xml = xml.replaceAll("Ò", "O");
		xml = xml.replaceAll("Ö", "O");
		xml = xml.replaceAll("Ú", "U");
		xml = xml.replaceAll("Ç", "C");
		xml = xml.replaceAll("Ñ", "N");
		return xml;
	}

	// Remove o cabeçalho do XML
	public static String removeHeaderXML(String xml) {
		// Null or empty input is returned unchanged.
		if (xml != null && !"".equals(xml)) {

			// "utf" is upper-cased everywhere first so a declaration written with encoding="utf-8"
			// matches the exact UTF-8 pattern removed two steps later.
			xml = xml.replaceAll("utf", "UTF");
			xml = xml.replaceAll(" standalone=\"no\"", "");
			xml = xml.replaceAll("<\\?xml version=\"1.0\" encoding=\"UTF-8\"\\?>", "");
		}
		return xml;
	}

	public static String removeEnvelopSoap(String xml) {
		// Removes one exact SOAP envelope, header and body wrapper text, then every ns1: to ns4:
		// prefix; null or empty input is returned unchanged.
		if (xml != null && !"".equals(xml)) {

			xml = xml.replaceAll("<env:Envelope xmlns:env='http://schemas.xmlsoap.org/soap/envelope/'>", "");
			xml = xml.replaceAll("<env:Header></env:Header><env:Body>", "");
			xml = xml.replaceAll("</env:Body></env:Envelope>", "");

			// Prefix removal applies to the whole text, so "<ns2:retConsSitNFe>" becomes
			// "<retConsSitNFe>" and matches the plain tag names used by the readers above.
			xml = xml.replaceAll("ns1:", "");
			xml = xml.replaceAll("ns2:", "");
			xml = xml.replaceAll("ns3:", "");
			xml = xml.replaceAll("ns4:", "");
		}
		return xml;
	}

}
