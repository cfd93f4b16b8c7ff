package ru.e2.flags.xml;

import android.util.Log;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * базовый абстрактный обработчик XML
 *
 * @param <T> тип обрабатываемого элемента
 */
public abstract class AbstractHandler<T> implements ContentHandler {
    public static final String TAG = AbstractHandler.class.getSimpleName();
    /** последний элемент типа T, который мы должны обработать */
    private T currentElement;
    /** последнее поле у элемента типа T, которое мы должны обработать */
    private String currentProperty;
    /** содержимое последнего элемента */
    private StringWriter writer;
    /** найденные элементы типа T */
    private List<T> items = new ArrayList<T>();
    /** отмена обработки XML (когда нужно указать, что обработка больше не нужна) */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * выбрасываемся из парсера если нужно или среагировать на уведомление от клиентского кода
     *
     * @throws SaxBreakOutException
     */
    private void breakOutIfCancelled() throws XmlDataParser.SaxBreakOutException {
        // Checked at the start of callbacks, so a cancel set inside handleProperty takes effect at
        // the next event. The half-built element is still kept.
        if (isCancelled()) {
            if (currentElement != null)
                items.add(currentElement);
            throw new XmlDataParser.SaxBreakOutException();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        breakOutIfCancelled();
        String content = String.valueOf(ch, start, length);
        // characters may arrive in several chunks for one text node, so they are appended until
        // the element ends.
        if (writer == null)
            writer = new StringWriter();
        writer.write(content);
    }

    @Override
    public void endDocument() throws SAXException {
        // Keeps an item whose closing tag was never reached.
        if (currentElement != null)
            items.add(currentElement);
    }

    /**
     * по завершению обработки свойства элемента
     *
     * @param property  найденное для тэга свойство
     * @param value     значение для свойства `property`
     * @param element   текущий обрабатываемый тэг
     *
     * @return true если обработали успешно, иначе false - если нужно во что бы то ни стало
     *         свалиться с ошибкой
     */
    protected abstract boolean handleProperty(String property, String value, T element);

    /**
     * при обработке атрибута тэга `tag`
     *
     * @param tag       имя тэга для обработки
     * @param property  имя свойства для тэга
     * @param value     значение для свойства `property`
     * @param element   текущий обрабатываемый тэг
     *
     * @return true если обработали успешно, иначе false - если нужно во что бы то ни стало
     *         свалиться с ошибкой
     */
    protected boolean handleAttribute(String tag, String property, String value, T element) {
        return true;
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        breakOutIfCancelled();
        if (currentElement != null) {
            // No text since the last start tag. For the item's own end tag this is the normal case
            // when its children are not separated by whitespace.
            if (writer == null) {
                Log.w(TAG, "Empty tag was found: " + localName);
                if (localName.equals(getElementName()))
                    items.add(currentElement);
                currentElement = null;
                return;
            }
            String content = writer.getBuffer().toString();
            writer = null;
            if (content.length() == 0)
                Log.w(TAG, "Empty property field found in " + currentProperty);
            // Text before the item's end tag is only what follows the last child, so it is dropped
            // and the item is finished.
            if (localName.equals(getElementName())) {
                items.add(currentElement);
                currentElement = null;
                return;
            }
            // false from handleProperty is only logged; parsing goes on.
            if (!handleProperty(currentProperty, content, currentElement))
                Log.e(TAG, String.format("can't set property \"%s\" with value \"%s\" to the item \"%s\" (%s)", currentProperty, content, currentElement, currentElement.getClass().getSimpleName()));
        }
    }

    /**
     * создание нового элемента, обрабатываемого этим обработчиком
     */
    protected abstract T createNewElement();

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * название тэга, который обрабатываем с помощью этого обрабатчика
     */
    protected abstract String getElementName();

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String tag,
                             Attributes attributes) throws SAXException {
        breakOutIfCancelled();
        // Text collected before a child tag is discarded, so only the innermost text reaches
        // handleProperty.
        writer = null;
        // Follows every start tag; while attributes are handled below it equals getElementName().
        currentProperty = localName;
        if (localName.equals(getElementName())) {
            // A new item tag replaces any open element without adding it.
            currentElement = createNewElement();
            for (int i = 0, l = attributes.getLength(); i != l; ++i) {
                String attrName = attributes.getLocalName(i);
                String value = attributes.getValue(i);
                if (!handleAttribute(currentProperty, attrName, value, currentElement))
                    Log.e(TAG, String.format("can't set attribute \"%s\" with value \"%s\" to the item \"%s\" (%s)", attrName, value, currentElement, currentElement.getClass().getSimpleName()));
            }
        }
    }
}
