/*
 * Has no fields or methods; ChatManager.Listener takes it as the argument of
 * onHelpdeskArticleLoaded.
 */
package im.crisp.client.internal.helpdesk;

public final class HelpdeskArticle {
}
