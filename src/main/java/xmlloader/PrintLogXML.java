/*
 * Appends one Evento record to an XML log and writes the document back out. WriteLog creates
 * cArqLog with an empty DestinadasDFE root if it does not exist, parses it with DOCTYPE
 * declarations disabled, and adds an Evento holding event type, fixed version text, identifier,
 * document key, date, time and message. The whole tree is then serialized, indented, to
 * XMLLoaderLOG.xml inside cPastaGrava, so records build up across calls only when that path and
 * cArqLog name the same file.
 */
package xmlloader;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrintLogXML {
   private static Document DocXML;

   public static void WriteLog (String cPastaGrava,String cArqLog, String cEvento,String cMsgWrite,String cIdFeder,String cChaveDoc) throws Exception {

      Date cDataHora = GregorianCalendar.getInstance().getTime();
      SimpleDateFormat cFormatData = new SimpleDateFormat("dd/MM/yyyy");
      SimpleDateFormat cFormatTime = new SimpleDateFormat("HH:mm:ss");

      File fXMLFile = new File(cArqLog);

      // Seeding a missing file with an empty root lets the parse below succeed on first use.
      if (!fXMLFile.exists()) {
         StringBuilder xmlLog = new StringBuilder();
         xmlLog.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                 .append("<DestinadasDFE>")
                 .append("</DestinadasDFE>");

         FileWriter writer = new FileWriter( fXMLFile);
         PrintWriter saida = new PrintWriter( writer );
         saida.print( xmlLog );
         saida.close();
         writer.close();
      }

      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Impede DOCTYPE e entidades externas no arquivo de log
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(fXMLFile);

      // normalize merges adjacent text nodes so the appended record sits in a tidy tree.
      doc.getDocumentElement().normalize();
      Element root = doc.getDocumentElement();

      Element LogEvento = doc.createElement("Evento");
      Element LogVersao = doc.createElement("Versao");
      Element LogTipo = doc.createElement("TipoEvento");
      Element LogCNPJ = doc.createElement("CNPJ");
      Element LogChNFe = doc.createElement("ChaveDoc");
      Element LogData = doc.createElement("Data");
      Element LogHora = doc.createElement("Hora");
      Element LogResumo = doc.createElement("Resumo");

      // Text set here is escaped on output, so a message containing < or & keeps the file well
      // formed.
      LogTipo.setTextContent(cEvento);
      LogVersao.setTextContent("V.028");
      LogCNPJ.setTextContent(cIdFeder);
      LogChNFe.setTextContent(cChaveDoc);

      // Date and time both come from cDataHora, captured once at entry, so a record written across
      // midnight still pairs a consistent date and time.
      LogData.setTextContent(cFormatData.format(cDataHora));
      LogHora.setTextContent(cFormatTime.format(cDataHora));
      LogResumo.setTextContent(cMsgWrite);

      // Append order fixes the element order inside each record, starting with TipoEvento and
      // ending with Resumo.
      LogEvento.appendChild(LogTipo);
      LogEvento.appendChild(LogVersao);
      LogEvento.appendChild(LogCNPJ);
      LogEvento.appendChild(LogChNFe);
      LogEvento.appendChild(LogData);
      LogEvento.appendChild(LogHora);
      LogEvento.appendChild(LogResumo);

      root.appendChild(LogEvento);
      doc.getDocumentElement().normalize();

      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(doc);

      // The whole document, old records included, is rewritten on each call to this path, which
      // depends only on cPastaGrava and not on cArqLog.
      StreamResult result = new StreamResult(new File(cPastaGrava, "XMLLoaderLOG.xml").getPath());
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(source, result);
   }
}
