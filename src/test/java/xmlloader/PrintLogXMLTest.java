/*
 * Calls PrintLogXML.WriteLog twice on one path and parses the result with DOM. The first call
 * creates the file and the second appends to it, giving two Evento elements. The ampersand in the
 * second summary must come back intact, so WriteLog has to escape the text it writes.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PrintLogXMLTest {
    @TempDir
    Path dir;

    @Test
    void eachCallAddsAnEventToTheLogItCreated() throws Exception {
        String arq = dir.resolve("XMLLoaderLOG.xml").toString();
        PrintLogXML.WriteLog(dir.toString(), arq, "NFE", "Autorizada", "12345678000195", "3526");
        PrintLogXML.WriteLog(dir.toString(), arq, "CTE", "Cancelado & movido", "12345678000195", "4326");

        NodeList eventos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(arq).getElementsByTagName("Evento");
        assertEquals(2, eventos.getLength());
        Element segundo = (Element) eventos.item(1);
        assertEquals("CTE", segundo.getElementsByTagName("TipoEvento").item(0).getTextContent());
        assertEquals("Cancelado & movido", segundo.getElementsByTagName("Resumo").item(0).getTextContent());
        assertEquals("4326", segundo.getElementsByTagName("ChaveDoc").item(0).getTextContent());
        // Versao is never passed in; WriteLog fills it in itself.
        assertEquals("V.028", segundo.getElementsByTagName("Versao").item(0).getTextContent());
    }
}
