/*
 * Assembles news details from one or more onData calls into a single NewsDetailsBuilder. It hands
 * the builder to the DetailsListener once a message list ends with the final attribute. Content
 * bytes and tickers accumulate across calls. Each other field keeps the latest non-empty value.
 * Errors and timeouts are logged and passed on, and isFinished reports whether the details have
 * been delivered.
 */
package news;

import app.LogUtils;
import app.ObjectVector;
import app.i18n.AppStrings;
import messages.Message2;
import messages.core.FixTags;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NewsFeed implements NewsDetailsHandler.Callback {

  /**
   * Set once on delivery and never cleared.
   */
  private boolean finalized;


  /**
   * One builder for the whole feed; the same object is passed to onDetails.
   */
  private final NewsDetailsBuilder details = new NewsDetailsBuilder();

  private final DetailsListener callback;

  public NewsFeed(DetailsListener callback) {
    this.callback = callback;
  }

  /**
   * The setters are private, so only NewsFeed fills the builder; listeners read it through the
   * public getters.
   */
  public static class NewsDetailsBuilder {
    private boolean pdfContent;
    private String newsId;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private String prevChainId;
    private String nextChainId;
    private String provider;
    private String topics;
    private String headline;
    private final ObjectVector tickers = new ObjectVector();

    public boolean isPdfContent() {
      return pdfContent;
    }

    public String getNewsId() {
      return newsId;
    }

    /**
     * ByteArrayOutputStream.toByteArray returns a new copy on every call.
     */
    public byte[] getContentBytes() {
      return content.toByteArray();
    }

    public String getPrevChainId() {
      return prevChainId;
    }

    public String getNextChainId() {
      return nextChainId;
    }

    public String getProvider() {
      return provider;
    }

    public String getHeadline() {
      return headline;
    }

    public ObjectVector getTickers() {
      return tickers;
    }

    private void setPdfContent(boolean pdfContent) {
      this.pdfContent = pdfContent;
    }

    private void setNewsId(String newsId) {
      this.newsId = newsId;
    }

    private void setPrevChainId(String prevChainId) {
      this.prevChainId = prevChainId;
    }

    private void setNextChainId(String nextChainId) {
      this.nextChainId = nextChainId;
    }

    private void setProvider(String provider) {
      this.provider = provider;
    }

    private void setTopics(String topics) {
      this.topics = topics;
    }

    private void setHeadline(String headline) {
      this.headline = headline;
    }

    /**
     * Decodes the content as UTF-8, or with the platform charset if UTF-8 is unavailable. It then
     * returns whatever HtmlUtils.isBrowserLink says about the whole text.
     */
    public boolean isPlainText() {
      String contentStr;
      try {
        contentStr = content.toString("UTF-8");
      } catch (UnsupportedEncodingException e) {
        LogUtils.logError("Failed to get news content with charset UTF-8", e);
        contentStr = content.toString();
      }
      return HtmlUtils.isBrowserLink(contentStr);
    }

    void appendContent(byte[] value) {
      // OutputStream.write(byte[]) declares a checked IOException, so the call must be caught even
      // though the stream is in memory.
      try {
        content.write(value);
      } catch (IOException e) {
        LogUtils.logFailure("Failed to write content = '" + new String(value) + "'");
      }
    }

    public String getContent() {
      String contentStr;
      try {
        contentStr = content.toString("UTF-8");
      } catch (UnsupportedEncodingException e) {
        LogUtils.logError("Failed to get news content with charset UTF-8", e);
        contentStr = content.toString();
      }

      // Link content is replaced by the URL found in it, if any
      if (isPlainText()) {
        // The search starts at index 0. When it finds no URL, the decoded content is returned
        // unchanged.
        String url = HtmlUtils.findUrl(contentStr, 0);
        if (LogUtils.isNotEmpty(url)) {
          contentStr = url;
        }
      }

      return contentStr;
    }

    @Override
    public String toString() {
      // The content here is decoded with the platform default charset, not UTF-8.
      return "NewsDetailsProxy [ m_newsId=" + newsId + ",m_isPdfContent=" + pdfContent + (LogUtils.isNotEmpty(prevChainId) ? ", m_prevChainId=" + prevChainId : "") + (LogUtils.isNotEmpty(nextChainId) ? ", m_nextChainId=" + nextChainId : "") + (LogUtils.isNotEmpty(provider) ? ", m_provider=" + provider : "") + (LogUtils.isNotEmpty(topics) ? ", m_topics=" + topics : "") + (!tickers.isEmpty() ? ", m_tickers=" + tickers : "") + ", m_content=" + content.toString() + "]";
    }
  }

  @Override
  public void onData(NewsMessage.ParsedNewsList result) {
    final ObjectVector newsBulk = result.getNews();
    boolean newsFinalized = false;
    boolean newsIsPdfContent = false;
    for (int i = 0; i < newsBulk.size(); i++) {
      final Message2 news = (Message2) newsBulk.get(i);

      Long attrib = FixTags.newsAttrib.getValue(news);
      // Once any message in this list has the pdf bit (2), the flag stays true for the rest of the
      // list. For example, attribute 6 sets both pdf and final.
      newsIsPdfContent = !newsIsPdfContent ? (attrib != null && (attrib.longValue() & NewsDetailsFlags.pdf.getValue().longValue()) != 0L) : newsIsPdfContent;
      // Overwritten on every message, so only the last message in the list decides delivery. A
      // list with attributes 4 and then 0 is not final.
      newsFinalized = attrib != null && (attrib.longValue() & NewsDetailsFlags.finalized.getValue().longValue()) != 0L;

      byte[] contentValue = FixTags.newsContent.getValue(news);
      // Null or empty content adds nothing.
      if (contentValue != null && (contentValue.length > 0)) {
        details.appendContent(contentValue);
      }

      String newsId = FixTags.newsId.getValue(news);
      // A later non-empty id replaces an earlier one. An empty id keeps what was there; the chain
      // ids, topics, provider and headline below work the same way.
      if (LogUtils.isNotEmpty(newsId)) {
        details.setNewsId(newsId);
      }
      String prevChainId = FixTags.newsPrevChainId.getValue(news);
      if (LogUtils.isNotEmpty(prevChainId)) {
        details.setPrevChainId(prevChainId);
      }
      String nextChainId = FixTags.newsNextChainId.getValue(news);
      if (LogUtils.isNotEmpty(nextChainId)) {
        details.setNextChainId(nextChainId);
      }
      String topics = FixTags.newsTopics.getValue(news);
      if (LogUtils.isNotEmpty(topics)) {
        details.setTopics(topics);
      }
      String provider = FixTags.newsProvider.getValue(news);
      if (LogUtils.isNotEmpty(provider)) {
        details.setProvider(provider);
      }
      String headline = FixTags.headline.getValue(news);
      if (LogUtils.isNotEmpty(headline)) {
        details.setHeadline(headline);
      }
      String tickersStr = FixTags.tickers.getValue(news);
      if (LogUtils.isNotEmpty(tickersStr)) {
        // Tickers are appended on every message and call, never replaced.
        details.getTickers().addAll2(NewsTickerData.parseAll(tickersStr));
      }
    }

    // Details are delivered only once the last message carries the final flag
    if (newsFinalized) {
      finalized = true;
      // The pdf flag comes only from the messages of the final call. A pdf bit seen only in an
      // earlier call is not kept.
      details.setPdfContent(newsIsPdfContent);
      callback.onDetails(details);
    }
  }

  @Override
  public void onTimeout() {
    LogUtils.logFailure("requestNewsDetails failed by time out");
    // Sends the translated timeout text; the finished state is left as it was.
    callback.onError(AppStrings.translate(AppStrings.FAILED_BY_TIMEOUT));
  }

  @Override
  public void onError(String error) {
    LogUtils.logFailure("requestNewsDetails failed:" + error);
    callback.onError(error);
  }

  @Override
  public boolean isFinished() {
    return finalized;
  }

  public static interface DetailsListener {

    void onError(String error);

    void onDetails(NewsDetailsBuilder details);
  }
}
