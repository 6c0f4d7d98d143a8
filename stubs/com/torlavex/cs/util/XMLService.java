package com.torlavex.cs.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in of the Change server (the host, not part of this repository): reads and writes the
 * flat XML configuration files of the wsconfig folder.
 */
public class XMLService {

    /** The text of each of the tags that the file holds. */
    public static Map<String, String> readXML(String file, List<String> tags)
            throws FileNotFoundException, IOException, XMLStreamException {
        Map<String, String> values = new HashMap<String, String>();
        try (InputStream in = new FileInputStream(file)) {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamReader.START_ELEMENT && tags.contains(reader.getLocalName())) {
                    values.put(reader.getLocalName(), reader.getElementText().trim());
                }
            }
            reader.close();
        }
        return values;
    }

    /** Writes the root element "root" with the comment "comments" and every other entry as a child, in order. */
    public static void saveXML(String file, Map<String, String> values) throws XMLStreamException {
        try (OutputStream out = new FileOutputStream(file)) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters("\n");
            if (values.containsKey("comments")) {
                writer.writeComment(values.get("comments"));
                writer.writeCharacters("\n");
            }
            writer.writeStartElement(values.get("root"));
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getKey().equals("root") || entry.getKey().equals("comments")) {
                    continue;
                }
                writer.writeCharacters("\n    ");
                writer.writeStartElement(entry.getKey());
                writer.writeCharacters(entry.getValue() == null ? "" : entry.getValue());
                writer.writeEndElement();
            }
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
    }
}
