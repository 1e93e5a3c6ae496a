package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import com.sun.webkit.dom.DOMWindowImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.table.TableModel;

import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.views.DocumentView;

@SuppressWarnings("ALL")
public class InterpretationDOMConverter {

    private static final String PARAGRAPH_TAG = "P";
    private static final String DIV_TAG = "DIV";
    private static final String ORDERED_LIST_TAG = "OL";
    private static final String UNORDERED_LIST_TAG = "UL";
    private static final String LIST_ITEM_TAG = "LI";
    private static final String TABLE_TAG = "TABLE";
    private static final String IMAGE_TAG = "IMG";
    private static final String TEXT_TAG = "#text";

    private final TableModel model;

    InterpretationDOMConverter(TableModel model) {
        this.model = model;
    }

    /**
     * Blocks the calling thread until the JavaFX thread has loaded and parsed the html. Calling
     * this on the JavaFX application thread would deadlock, because the load is queued there with
     * runLater and get() waits for it.
     */
    public List<InterpretationHtmlObject> getInterpretationTextWithStyles(int eventRowIndex) {

        // get the variant interpretation from the data store using the event row index
        SampleCallModel.DataValue detailsDataValue = (SampleCallModel.DataValue) model.getValueAt(eventRowIndex, ColumnIdentifier.VARIANT_INTERPRETATION.ordinal());
        // The interpretation text is treated as an html fragment. WebEngine wraps it in a full
        // document before it is traversed.
        String htmlText = detailsDataValue.getDetails().getVariantInterpretation().toString();

        // create a WebEngine object invisibly that does the html processing and parses the DOM
        var domFuture = new DomInfoFuture(htmlText);

        try {
            return domFuture.get();
        } catch (InterruptedException intre) {
            intre.printStackTrace();
            // An interrupted wait yields null rather than a list, so callers must allow for null.
            return null;
        } catch (ExecutionException exece) {

            Logger logger = Logger.getLogger(getClass().getPackage().getName());
            String interpretationErrorMsg = "Error exporting variant interpretation to the report";
            // The html text and the root cause are only logged here. The thrown exception carries
            // just the message.
            logger.log(Level.WARNING, interpretationErrorMsg + ": " + htmlText, exece.getCause());

            throw new CompletionException(interpretationErrorMsg);
        }// end catches
    }

    /**
     * Parse the variant interpretation selecting out the text content and associated html tags
     */
    private List<InterpretationHtmlObject> getDocumentContent(Document document, DOMWindowImpl domWindow) {

        // the imperative approach uses a stateful object to accumulate data
        var accumulator = new DocumentAccumulator();
        // The document root has no computed style, so traversal starts with a null parent style.
        traverseDom(document, domWindow, null, accumulator);
        List<InterpretationHtmlObject> interpretationList = accumulator.getContent();

        /* Remove empty components ( htmlObjects ) from the document, these will result when there is a
                   <p></p> directly followed by another <p></p> in the variant interpretation */
        return interpretationList
                .stream()
                .filter(htmlObj -> !htmlObj.isEmpty())
                .collect( Collectors.toList() );
    }


    private void traverseDom(Node node, DOMWindowImpl domWindow, HtmlStyle parentStyle, DocumentAccumulator accumulator) {

        String nodeName = node.getNodeName();

        // Lists are checked before any style is derived. traverseList then derives the list
        // element's own style from parentStyle.
        if (nodeName.equals(ORDERED_LIST_TAG) || nodeName.equals(UNORDERED_LIST_TAG) ) {
            InterpretationList il = getListContent(node, domWindow, parentStyle);
            accumulator.addInterpretationList(il);
            return;
        }// end if

        HtmlStyle nodeStyle = deriveStyle(node, domWindow, parentStyle);

        // the node is either a text node, or a non-terminal (element or root nodes).  The leaves contain the text. These are handled as terminal nodes
        switch (nodeName) {

            case TEXT_TAG: // a text node
                List<InterpretationWithStyles> interpsWithStyles = createInterpretationWithStyles( node, nodeStyle );
                accumulator.addInterpretationsWithStyles(interpsWithStyles);
                break;

            case PARAGRAPH_TAG: case DIV_TAG:
                // Paragraph boundaries are marked on both sides, so "<p>a</p><p>b</p>" accumulates
                // [empty, a, empty, b]. The empty entries are filtered out in getDocumentContent.
                accumulator.nextParagraph(); // we mark the start of a new paragraph
                includedChildren(node).forEachOrdered( child -> traverseDom( child, domWindow, nodeStyle, accumulator ) );
                accumulator.nextParagraph();
                break;

            // a non-terminal node
            default:
                includedChildren(node).forEachOrdered( child -> traverseDom( child, domWindow, nodeStyle, accumulator ) );
        }// end switch(nodeName)
    }

    private InterpretationList getListContent(Node node, DOMWindowImpl domWindow, HtmlStyle parentStyle) {

        InterpretationList listContainer;

        switch ( node.getNodeName() ) {
            case ORDERED_LIST_TAG: listContainer = new InterpretationList( InterpretationList.ListType.ORDERED ); break;
            case UNORDERED_LIST_TAG: listContainer = new InterpretationList( InterpretationList.ListType.UNORDERED ); break;
            // Reached only for nodes other than OL or UL, which traverseDom never passes in.
            default: throw new IllegalArgumentException();
        }// end switch

        ListAccumulator listAcc =  new ListAccumulator();
        traverseList(node, domWindow, parentStyle, listAcc);

        List<InterpretationList.ListItem> listItems = listAcc.getItems();

        listItems
                .stream()
                .filter( item -> !item.isEmpty() )   // remove empty items
                .forEach( listContainer::addListItem );

        return listContainer;
    }// done


    private void traverseList(Node node, DOMWindowImpl domWindow, HtmlStyle parentStyle, ListAccumulator listAcc) {

        HtmlStyle nodeStyle = deriveStyle(node, domWindow, parentStyle);

        // the node is either a text node, or a non-terminal (element or root nodes).  The leaves contain the text. These are handled as terminal nodes
        switch ( node.getNodeName() ) {

            case TEXT_TAG: // a text node
                List<InterpretationWithStyles> interpsWithStyles = createInterpretationWithStyles( node, nodeStyle );
                listAcc.addInterpretationsWithStyles(interpsWithStyles);
                break;

            // A DIV inside a list also bounds an item. A nested OL or UL falls to the default
            // case, so its LIs become items of this outer list rather than a separate list.
            case LIST_ITEM_TAG: case DIV_TAG:
                listAcc.nextItem(); // we mark the start of a new list item
                includedChildren(node).forEachOrdered( child -> traverseList( child, domWindow, nodeStyle, listAcc ) );
                // Closing the item here keeps text that follows the LI out of it. Empty items are
                // dropped in getListContent.
                listAcc.nextItem();
                break;

            // a non-terminal node
            default:
                includedChildren(node).forEachOrdered( child -> traverseList( child, domWindow, nodeStyle, listAcc ) );
        }// end switch(nodeName)
    }// done



    /**
     * Derive style of this node from its parent style. If this is not an element node then it cannot have a style, so pass the
     * parentStyle
     * @param parentStyle - the style object of this nodes parent. Can be null, for example the document which is the user interpretation
     */
    private HtmlStyle deriveStyle(Node node, DOMWindowImpl domWindow, HtmlStyle parentStyle) {
        // Only element nodes have a computed style. Text and document nodes inherit the parent's
        // style object unchanged.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // derive style from this nodes parent (given)
            var cssStyle = domWindow.getComputedStyle((Element) node, null);
            if( parentStyle == null )
                return new HtmlStyle( cssStyle );
            else
                return new HtmlStyle( cssStyle, parentStyle );
        }
        // otherwise pass the parentStyle through
        return parentStyle;
    }


    /**
     * Filtering happens before recursion, so a TABLE or IMG is skipped together with its whole
     * subtree.
     */
    private Stream<Node> includedChildren(Node node) {
        NodeChildren childrenIterable = new NodeChildren(node);
        return StreamSupport
                .stream(childrenIterable.spliterator(), false)
                .filter(this::includeNode);
    }


    private static class NodeChildren implements Iterable<Node> {
        Node node;   //the parent node
        private NodeChildren(Node node) {
            this.node = node;
        }

        @Override
        @NotNull
        public Iterator<Node> iterator() {
            return new ChildIterator();
        }

        private class ChildIterator implements Iterator<Node> {
            private int index = 0;
            /**
             * The child NodeList is read once, when iteration begins.
             */
            private final NodeList children = node.getChildNodes();

            @Override
            public boolean hasNext() {
                return index < children.getLength();
            }

            @Override
            public Node next() {
                Node item =  children.item(index);
                index++;
                return item;
            }
        }// end inner
    }// end class

    /**
     * Excludes table and image nodes from the users interpretation. The user can create complex tag nesting structures
     */
    private boolean includeNode(Node node) {
        String nodeName = node.getNodeName();
        return !nodeName.equals(TABLE_TAG) && !nodeName.equals(IMAGE_TAG);
    }


    /**
     * Uses an in-place accumulation technique in order to accumulate list data.
     */
    private static class ListAccumulator {

        List<InterpretationList.ListItem> accItems = new ArrayList<>();
        /**
         * The first nextItem() call pushes this initial, usually empty, item. Empty items are
         * removed later.
         */
        InterpretationList.ListItem currentItem = new InterpretationList.ListItem();

        /**
         *  The ListItem currentItem - is a complete ListItem
         *
         *  Mark the start of a new ListItem.
         */
        void nextItem() {
            // add currentItem to list
            accItems.add( currentItem );
            // create a new list item and reset the current item
            currentItem = new InterpretationList.ListItem();
        }// end item


        /**
         *  Add styled text to the current item
         * @param styledText List<InterpretationWithStyles>
         */
        void addInterpretationsWithStyles(List<InterpretationWithStyles> styledText) {
            currentItem.addInterpWithStylesList( styledText );
        }

        List<InterpretationList.ListItem> getItems () {
            // Returns a copy. The trailing open item is included only if it holds text, so
            // getItems() can be called without closing the last item.
            List<InterpretationList.ListItem> accCopy = new ArrayList<>( accItems );
            if( !currentItem.isEmpty() )
                accCopy.add(currentItem);

            return accCopy;
        }

    }// end class


    /**
     * Uses an in-place accumulation technique in order to accumulate document data.
     */
    private static class DocumentAccumulator {

        List<InterpretationHtmlObject> accList = new ArrayList<>();
        InterpretationParagraph currentParagraph = new InterpretationParagraph();

        /**
         *  The idea is that every paragraph is terminated by P or DIV tags in html ( some browsers )
         *  use  a BR at the end of all lines except the last one, so paragraph separation is not
         *  necessary ( use BR's instead ) but adding an empty paragraph is harmless.
         *
         *  Mark the start of a new InterpretationParagraph.
         */
        void nextParagraph() {

            // add currentDocObject to list
            accList.add( currentParagraph );
            // create a new paragraph and reset the current paragraph
            currentParagraph = new InterpretationParagraph();
        }// end paragraph

        /**
         * Adds the html list containing 0 or more list items
         */
        void addInterpretationList(InterpretationList il) {
            // add the current paragraph - lists are not part of paragraphs
            nextParagraph();
            accList.add(il);
        }// end method





        /**
         *  Add styled text to the current paragraph
         * @param styledText List<InterpretationWithStyles>
         */
        void addInterpretationsWithStyles(List<InterpretationWithStyles> styledText) {
            currentParagraph.addInterpsWithStyle( styledText );
        }

        List<InterpretationHtmlObject> getContent() {
            // make a copy of the InterpretationHtmlObjects accumulated so far
            List<InterpretationHtmlObject> accCopy = new ArrayList<>( accList );
            // don't forget the last paragraph
            if( !currentParagraph.isEmpty() )
                accCopy.add(currentParagraph);

            return accCopy;
        }

    }// end class - Accumulator


    /**
     * Split the string on newline characters
     */
    private List<InterpretationWithStyles> createInterpretationWithStyles(Node node, HtmlStyle correspondingStyles) {

        List<InterpretationWithStyles> listOfInterps = new ArrayList<>();

        String nodeValue = node.getNodeValue();
        if ( nodeValue != null ) {
            // split on the string on newlines
            List<String> splitStrings = getStringsSplitOnNewLine( nodeValue );
            // Each line becomes its own run with the same style. A null node value gives an empty
            // list.
            for( String s: splitStrings )
                listOfInterps.add( new InterpretationWithStyles( s, correspondingStyles ) );
        }// end if

        return listOfInterps;
    }// end method


    /**
     *  Create a sequence of strings separated by "" to indicate the newlines
     */
    private List<String> getStringsSplitOnNewLine(String s) {

        List<String> stringList = new ArrayList<>();
        // Handles \r\n, \n and \r. Trailing line breaks are dropped by String.split, so "a\r\nb\n"
        // gives [a, "", b], "" gives [""] and "\n" gives an empty list.
        String[] stringArray = s.split("\\r?\\n|\\r");
        for( int i = 0; i < stringArray.length; ++i ) {
            stringList.add( stringArray[i] );
            // The "" placeholder between lines is turned into a line break by
            // insertHtmlTextIntoParagraph.
            if( i != stringArray.length - 1 )
                stringList.add( "" );
        }// end for

        return stringList;
    }// end method

    /**
     * A listener for the asynchronous load of text into the WebEngine
     */
    class WebEngineListener implements ChangeListener<Worker.State> {

        private final CountDownLatch signalLatch;
        private WebEngine webEngine;
        private List<InterpretationHtmlObject> domInfo;
        Throwable domProblem = null;
        /**
         * Used to signal to the future consumer of information from this asynchronous method ( loading of text processed into
         * a WebView ) that the data is ready
         */
        private WebEngineListener( CountDownLatch signalLatch ) {
            this.signalLatch = signalLatch;
        }

        @Override
        public void changed(ObservableValue observable, Worker.State oldState, Worker.State newState) {
            // wait for the WebEngine to update itself with the loaded html document
            if ( newState == Worker.State.SUCCEEDED) {
                try {

                    Document d = webEngine.getDocument();

                    DOMWindowImpl domWindow = getDomWindow( webEngine );
                    domInfo = getDocumentContent( d, domWindow );

                } catch (Throwable e) {
                    // Recording the problem before the latch is released lets get() see it after
                    // await returns.
                    domProblem = e;
                    signalLatch.countDown();
                }
            }// end if

            // The latch is released on every terminal state. On FAILED or CANCELLED, domInfo stays
            // null and no problem is recorded, so get() returns null.
            if ( newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED )
                signalLatch.countDown();
        }

        private DOMWindowImpl getDomWindow( WebEngine webEngine ) {
            Document doc = webEngine.getDocument();
            // Relies on the WebKit DOM, where the default view is a DOMWindowImpl that supports
            // getComputedStyle.
            return  (DOMWindowImpl)((DocumentView)doc).getDefaultView();
        }

        public void setWebEngine(WebEngine webEngine) {
            this.webEngine = webEngine;
        }

        public List<InterpretationHtmlObject> getDomInfo() {
            return domInfo;
        }

        public Throwable getDomProblem() {
            return domProblem;
        }
    }// end class




    /**
     * Future that delivers the DOM content once the WebEngine has loaded the html text.
     */
    class DomInfoFuture implements Future<List<InterpretationHtmlObject>> {

        /**
         * Count 1: one release from the listener makes get() return.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        private final   WebEngineListener wel;

        DomInfoFuture(String htmlText) {

            // create a listener for the WebEngine, passing it the latch which it uses to tell the future consumer that the
            // document has loaded
            wel = new WebEngineListener( latch );

            // the JavaFX UI thread will do the load of text
            Platform.runLater(
                    () -> {

                        WebEngine webEngine = new WebEngine();
                        // The engine is set before the listener is registered, so changed() never
                        // sees a null webEngine.
                        wel.setWebEngine( webEngine );
                        webEngine.getLoadWorker().stateProperty().addListener(wel);
                        webEngine.loadContent( htmlText );
                    }
            );
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The load cannot be cancelled. get() always waits for the WebEngine to reach a
            // terminal state.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return (latch.getCount() == 0L);
        }

        @Override
        public List<InterpretationHtmlObject> get() throws InterruptedException, ExecutionException {
            latch.await();
            // check for exceptions in the background thread
            Throwable t = wel.getDomProblem();
            if ( t != null )
                throw new ExecutionException( t );
            else
                return wel.getDomInfo();
        }

        @Override
        public List<InterpretationHtmlObject> get(long timeout, @NotNull TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            // On timeout the load keeps running on the JavaFX thread, and its result is discarded.
            boolean waitSuccess = latch.await(timeout, unit);
            if (waitSuccess) {
                // check for exceptions in the background thread
                Throwable t = wel.getDomProblem();
                if (t != null)
                    throw new ExecutionException(t);
                else
                    return wel.getDomInfo();
            }
            else
                throw new TimeoutException();
        }
    }// end inner class
}// end class
