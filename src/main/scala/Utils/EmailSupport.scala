/*
 * Adds e-mail notification settings to the argument configuration and sends a completion message
 * with file attachments over SMTP. The settings are registered when the trait initializes, and
 * sendResults reads them back through mailps each time it is called.
 */
package Utils

import java.text.SimpleDateFormat

trait EmailSupport extends ArgHandler {
  val mailparams = Params(
    ("notify", Arg("", "Send e-mail to this address upon completion")),
    ("expserver", Arg("", "Send e-mail to the supplied experiment server")),
    ("mailserver", Arg("localhost", "Mail server (SMTP) to be used for sending e-mail")))

  config = config + ("E-mail Configuration" -> mailparams)

  val df = new SimpleDateFormat("yyyy-MM-dd--HH.mm.ss.SSS")

  def mailps(s: String) = config("E-mail Configuration", s)

  def sendResults(from: String, name: String, body: String, attachments: String*) {
    // With both address settings empty, it returns before contacting any mail server.
    if (mailps("notify") == "" && mailps("expserver") == "") return
    import java.net.InetAddress
    import java.lang.management.ManagementFactory
    val host = InetAddress.getLocalHost().getHostName()

    import org.apache.commons.mail.MultiPartEmail
    import org.apache.commons.mail.EmailAttachment

    // Create the email message
    val email = new MultiPartEmail()
    email.setHostName(mailps("mailserver"))
    if (mailps("notify") != "")
      // A setting may list several addresses separated by whitespace, and each one becomes a
      // recipient.
      for (to <- mailps("notify").split("""\s+"""))
        email.addTo(to, to)
    if (mailps("expserver") != "")
      for (to <- mailps("expserver").split("""\s+"""))
        email.addTo(to, to)
    // The JVM runtime name is added to the sender address after "-pid=", while the display name
    // stays as given.
    email.setFrom(from + "-pid=" + ManagementFactory.getRuntimeMXBean().getName(), from)
    email.setSubject(sprintf("[%s] completed on %s @ %s", name, host, df.format(new java.util.Date)))
    email.setMsg(body)
    // Null or empty paths are skipped, and each path also serves as the attachment's name and
    // description.
    for (fn <- attachments; if fn != null && fn != "") {
      val a = new EmailAttachment()
      a.setPath(fn)
      a.setDisposition(EmailAttachment.ATTACHMENT)
      a.setDescription(fn)
      a.setName(fn)
      email.attach(a)
    }
    email.send()
  }

}
