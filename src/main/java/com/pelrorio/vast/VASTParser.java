/*
 * Turns a DOM Document with a VAST root into VASTAd objects by running XPath queries.
 * parseDocument walks each /VAST/Ad. An Ad with an InLine child goes through parseInline, which
 * gathers the first linear creative's duration, media and tracking, the impression and error urls,
 * click urls, companions and extensions, plus a dialog tree that parseStep builds recursively. Any
 * other Ad keeps only its id. The helpers turn missing nodes and attributes into null or 0 instead
 * of throwing, and parseTime turns missing or malformed times into -1. One XPath object is made
 * per document and passed down to every query.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCalendar;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTDialogTransition;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.vast.model.VASTVideoClicks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the ads of a VAST document: InLine ads in full, Wrapper ads by their id.
 */
public class VASTParser {

    public static List<VASTAd> parseDocument(Document document) throws XPathExpressionException {
        // Runs before any query: a document with no root element, or with a root other than VAST,
        // is rejected.
        if (document.getDocumentElement() == null || !"VAST".equals(document.getDocumentElement().getNodeName())) {
            throw new IllegalArgumentException("Not a VAST document");
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        List<VASTAd> ads = new ArrayList<>();
        NodeList adNodes = nodes(xpath, "/VAST/Ad", document);
        for (int i = 0; i < adNodes.getLength(); i++) {
            Node adNode = adNodes.item(i);
            Node inline = node(xpath, "InLine", adNode);
            // An Ad without InLine, such as a Wrapper, becomes a plain VASTAd, so
            // VASTInline.toVASTInline later leaves it out.
            ads.add(inline == null ? new VASTAd(attribute(adNode, "id")) : parseInline(xpath, adNode, inline));
        }
        return ads;
    }

    private static VASTInline parseInline(XPath xpath, Node adNode, Node inline) throws XPathExpressionException {
        // Only the first Linear feeds duration, media, tracking and skipoffset. Without one,
        // duration is -1 and the lists are empty.
        Node linear = node(xpath, "Creatives/Creative/Linear", inline);

        // ClickTracking urls are collected from every Linear's VideoClicks, while ClickThrough is
        // taken from the first match only, and is null when there is none.
        VASTVideoClicks videoClicks = new VASTVideoClicks(texts(nodes(xpath, "Creatives/Creative/Linear/VideoClicks/ClickTracking", inline)),
                getTextContent(node(xpath, "Creatives/Creative/Linear/VideoClicks/ClickThrough", inline)));

        List<VASTCompanion> companions = new ArrayList<>();
        for (Node companion : list(nodes(xpath, "Creatives/Creative/CompanionAds/Companion", inline))) {
            Node resource = node(xpath, "StaticResource", companion);
            // A Companion without StaticResource gets a null url and type, which
            // VASTSelector.selectCompanion passes over. Missing sizes become 0.
            companions.add(new VASTCompanion(getTextContent(resource), attribute(resource, "creativeType"),
                    intAttribute(companion, "width"), intAttribute(companion, "height"),
                    getTextContent(node(xpath, "CompanionClickThrough", companion))));
        }

        Map<String, VASTExtension> extensions = new LinkedHashMap<>();
        VASTDialogStep dialog = null;
        for (Node extensionNode : list(nodes(xpath, "Extensions/Extension", inline))) {
            VASTExtension extension = new VASTExtension(extensionNode);
            // Keyed by type, so a later Extension of the same type replaces the earlier value but
            // keeps that key's first position in the LinkedHashMap order.
            extensions.put(extension.type, extension);
            if ("dialog".equals(extension.type)) {
                Node step = node(xpath, "Step", extensionNode);
                // Each "dialog" extension overwrites dialog, so the last one wins. If that last
                // one has no Step, dialog ends up null even when an earlier one had a Step.
                dialog = step == null ? null : parseStep(xpath, step);
            }
        }

        // Arguments must stay in the VASTInline constructor's order. With no Linear, attribute()
        // returns null and VASTSkipOffset.parse turns that into a null skipoffset.
        return new VASTInline(
                attribute(adNode, "id"),
                attribute(adNode, "type"),
                getTextContent(node(xpath, "AdSystem", inline)),
                linear == null ? -1 : extractDuration(xpath, linear),
                linear == null ? new ArrayList<VASTMedia>() : extractMedias(xpath, linear),
                companions,
                linear == null ? new ArrayList<VASTTrackingEvent>() : extractEvents(xpath, linear),
                texts(nodes(xpath, "Impression", inline)),
                texts(nodes(xpath, "Error", inline)),
                videoClicks,
                VASTSkipOffset.parse(attribute(linear, "skipoffset")),
                extensions,
                dialog);
    }

    private static VASTDialogStep parseStep(XPath xpath, Node stepNode) throws XPathExpressionException {
        // A step without Values still gets a VASTValues, with null action and type, priority 0 and
        // no values.
        Node valuesNode = node(xpath, "Values", stepNode);
        List<VASTValues.Value> values = new ArrayList<>();
        for (Node value : list(nodes(xpath, "Values/Value", stepNode))) {
            values.add(VASTValues.parseValue(value));
        }

        List<VASTDialogTransition> transitions = new ArrayList<>();
        for (Node transition : list(nodes(xpath, "Transition", stepNode))) {
            Node next = node(xpath, "Step", transition);
            // The Step inside a Transition is parsed recursively, so the dialog is a tree as deep
            // as the XML nesting. A Transition without a Step has a null next step.
            transitions.add(new VASTDialogTransition(attribute(transition, "action"), intAttribute(transition, "priority"),
                    next == null ? null : parseStep(xpath, next), attribute(transition, "expressions")));
        }

        return new VASTDialogStep(attribute(stepNode, "id"),
                new VASTValues(attribute(valuesNode, "action"), attribute(valuesNode, "type"),
                        values.toArray(new VASTValues.Value[0]), intAttribute(valuesNode, "priority")),
                transitions, attribute(stepNode, "responseUrl"));
    }

    /**
     * The node's text, CDATA included, trimmed; null for no node.
     */
    public static String getTextContent(Node node) {
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * The first Duration below node, in ms; -1 when there is none.
     */
    public static int extractDuration(XPath xpath, Node node) throws XPathExpressionException {
        // The first Duration anywhere below node, so a nested one is found too. Malformed text
        // also yields -1 through parseTime.
        return parseTime(getTextContent(node(xpath, ".//Duration", node)));
    }

    public static List<VASTMedia> extractMedias(XPath xpath, Node node) throws XPathExpressionException {
        List<VASTMedia> medias = new ArrayList<>();
        // Every MediaFile below node, in document order. A missing or non-numeric width, height or
        // bitrate becomes 0, which selectMedia treats as fitting either orientation.
        for (Node media : list(nodes(xpath, ".//MediaFile", node))) {
            medias.add(new VASTMedia(getTextContent(media), attribute(media, "type"), intAttribute(media, "width"),
                    intAttribute(media, "height"), intAttribute(media, "bitrate")));
        }
        return medias;
    }

    public static List<VASTTrackingEvent> extractEvents(XPath xpath, Node node) throws XPathExpressionException {
        List<VASTTrackingEvent> events = new ArrayList<>();
        for (Node tracking : list(nodes(xpath, ".//Tracking", node))) {
            // A Tracking without offset gets -1. offset="00:00:02" gives 2000, which the
            // dispatcher matches to second 2.
            events.add(new VASTTrackingEvent(attribute(tracking, "event"), getTextContent(tracking),
                    parseTime(attribute(tracking, "offset"))));
        }
        return events;
    }

    /**
     * The first Calendar below node, from its Title, Description, Begin and End; null when there is
     * none.
     */
    public static VASTCalendar extractCalendar(XPath xpath, Node node) throws XPathExpressionException {
        Node calendar = node(xpath, ".//Calendar", node);
        if (calendar == null) {
            return null;
        }
        return new VASTCalendar(getTextContent(node(xpath, "Title", calendar)),
                getTextContent(node(xpath, "Description", calendar)),
                getTextContent(node(xpath, "Begin", calendar)),
                getTextContent(node(xpath, "End", calendar)));
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in ms; -1 for null or any other text.
     */
    public static int parseTime(String text) {
        if (text == null) {
            return -1;
        }

        // Exactly three colon-separated fields are required, so "05" or "00:05" give -1.
        String[] parts = text.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }

        try {
            // Hours and minutes must be integers, while seconds may carry a fraction: "00:01:02.5"
            // gives (0 + 60 + 2.5) * 1000 = 62500.
            return (int) Math.round((Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2])) * 1000);
        } catch (NumberFormatException e) {
            // Covers a bad field in any of the three parts, e.g. "aa:00:05" gives -1.
            return -1;
        }
    }

    private static Node node(XPath xpath, String expression, Node node) throws XPathExpressionException {
        // XPathConstants.NODE yields the first match in document order, or null when nothing
        // matches.
        return (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
    }

    private static NodeList nodes(XPath xpath, String expression, Node node) throws XPathExpressionException {
        return (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
    }

    private static List<Node> list(NodeList nodes) {
        List<Node> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add(nodes.item(i));
        }
        return list;
    }

    private static List<String> texts(NodeList nodes) {
        List<String> texts = new ArrayList<>();
        for (Node node : list(nodes)) {
            texts.add(getTextContent(node));
        }
        return texts;
    }

    private static String attribute(Node node, String name) {
        // A null node, for example an absent Linear, reads as a missing attribute instead of
        // throwing.
        Node attribute = node == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static int intAttribute(Node node, String name) {
        String value = attribute(node, name);
        try {
            // The value is trimmed, so " 300 " parses. Anything non-numeric, such as "300px", or a
            // missing attribute gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
