/*
 * Shows an HTML string in a WebView as a note that starts 45 px tall and can't grow past 160 px.
 * When loading succeeds, a listener strips the body's contenteditable attribute and measures the
 * page's height with script. If that height is above 45, it becomes the preferred height.
 */
package bd.uiutil.fxcomponents;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.effect.BlendMode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebViewNote {

	private final WebView webView = new WebView();
	private static final int MIN_HEIGHT = 45;
	private static final double MAX_HEIGHT = 160;

	public WebViewNote(final String content) {
		final WebEngine webEngine = webView.getEngine();
		webView.setBlendMode(BlendMode.DARKEN);
		webEngine.loadContent(content);
		webEngine.getLoadWorker().stateProperty()
				.addListener((observable, oldState, newState) -> Platform.runLater(() -> {
					if (newState == Worker.State.SUCCEEDED) {
						final Document doc = webEngine.getDocument();
						final Element el = (Element) doc.getElementsByTagName("body")
								.item(0);
						el.removeAttribute("contenteditable");
						// The script takes the largest of five body and document height measures
						// and returns it as an Integer.
						final int heightText = (Integer) webEngine.executeScript(
								"var body = document.body,"
										+ "html = document.documentElement;"
										+ "Math.max( body.scrollHeight , body.offsetHeight,"
										+ " html.clientHeight, html.scrollHeight , html.offsetHeight );");
						// The note only grows. A page measuring 300 px sets the preferred height
						// to 300, but the 160 px maximum still limits layout.
						if (heightText > MIN_HEIGHT) {
							webView.setPrefHeight(heightText);
						}
					}
				}));
		webView.setPrefHeight(MIN_HEIGHT);
		webView.setMaxHeight(MAX_HEIGHT);
	}

	public Node getWebView() {
		return webView;
	}
}
