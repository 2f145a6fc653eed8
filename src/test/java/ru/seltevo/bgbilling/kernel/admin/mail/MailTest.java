/*
 * Produces the contract balance report in CSV and HTML for three modes, then mails it and a
 * contract's web password through a GreenMail SMTP server. start launches the server on a free
 * port and points the kernel's mail settings at it; stop shuts it down and clears every mail
 * setting. Each test calls stop in a finally block, so a failed assert does not leave the server
 * or settings behind. text decodes a MIME part as UTF-8 for comparison with the expected report or
 * body.
 */
package ru.seltevo.bgbilling.kernel.admin.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.pay;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.paymentType;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

public class MailTest
{
	/**
	 * The date is fixed once at class load, so the payments, the period and the month label all
	 * use the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();

	/**
	 * stop clears each of these keys, including web.mail.server.url, which only webPassword sets.
	 */
	static final String[] SETTINGS = { "mail.from.email", "mail.smtp.host", "mail.smtp.port", "web.mail.server.url" };

	/** A GreenMail SMTP server on a free port, with the kernel's mail settings pointing at it. */
	static GreenMail start()
		throws Exception
	{
		// Port 0 takes a free port, and the real port is read back from getSmtp below.
		GreenMail mail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
		mail.start();
		setting( "mail.smtp.host", "127.0.0.1" );
		setting( "mail.smtp.port", String.valueOf( mail.getSmtp().getPort() ) );
		setting( "mail.from.email", "billing@example.com" );
		return mail;
	}

	static void stop( GreenMail mail )
		throws Exception
	{
		mail.stop();
		for( String key : SETTINGS )
		{
			setting( key, null );
		}
	}

	static String text( BodyPart part )
		throws Exception
	{
		// The part's raw bytes are decoded as UTF-8, the charset the expected Cyrillic text is
		// compared in.
		return new String( part.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
	}

	@Test
	public void balanceReport()
		throws Exception
	{
		PaymentService payments = TestServer.admin( PaymentService.class );
		BalanceService service = TestServer.admin( BalanceService.class );
		int typeId = paymentType( payments, "M-cash", 0, 0 );
		int contractId = contract( "M-report" );
		// Two payments today, 100 and 50.5, give a total of 150.50 in every report.
		pay( payments, contractId, typeId, TODAY, "100" );
		pay( payments, contractId, typeId, TODAY, "50.5" );
		Date today = TimeUtils.convertLocalDateToTimestamp( TODAY );
		// The period runs from the first day of the current month to today.
		Period period = new Period( TimeUtils.convertLocalDateToTimestamp( TODAY.withDayOfMonth( 1 ) ), today );
		// monthNames is indexed from zero, so March, month value 3, is entry 2.
		String month = TimeUtils.monthNames[TODAY.getMonthValue() - 1] + " " + TODAY.getYear();

		// The Holder receives the DataHandler. Each getDataSource call replaces its value, so one
		// holder serves every mode.
		Holder<DataHandler> data = new Holder<>();
		service.getDataSource( "csv", 0, contractId, period, data );
		// Amounts are printed with two decimals (100 becomes 100.00, 50.5 becomes 50.50), and the
		// last row carries the total 150.50.
		String csv = "Месяц;Тип платежа;Сумма\n" + month + ";M-cash;100.00\n" + month + ";M-cash;50.50\n;;Итого: 150.50\n";
		assertEquals( csv, new String( data.value.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
		service.getDataSource( "csv", 3, contractId, period, data );
		// Mode 3 gives one row per month: incoming balance 0.00, income 150.50, no charges or
		// expenses, outgoing balance 150.50.
		assertEquals( "Месяц;Входящий остаток;Приход;Наработка;Расход;Исходящий остаток\n" + month + ";0.00;150.50;0.00;0.00;150.50\n",
					  new String( data.value.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
		service.getDataSource( "csv", 4, contractId, period, data );
		// Mode 4 lists payments with a running balance. The 50.50 payment's row ends at 150.50, so
		// it is checked as the later one.
		assertTrue( new String( data.value.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).contains( ";M-report;" + TimeUtils.format( today, "dd.MM.yyyy" ) + ";M-cash;;50.50;150.50\n" ) );
		for( int mode : new int[] { 0, 3, 4 } )
		{
			service.getDataSource( "html", mode, contractId, period, data );
			assertTrue( new String( data.value.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).contains( "150.50</td>" ), "mode " + mode );
		}

		setting( "mail.from.email", null );
		// With no sender address, sending fails with this message before any SMTP server is
		// needed.
		assertEquals( "Not set parameter: mail.from.email", assertThrows( BGException.class, () -> service.sendEmail( "a@example.com", "csv", 0, contractId, period ) ).getMessage() );
		GreenMail mail = start();
		try
		{
			// Recipients are split on both ';' and ',' with spaces dropped. Each address gets its
			// own result line, and the malformed one fails without stopping the others.
			assertEquals( "Отправка на \"a@example.com\" => ОТПРАВЛЕНО\nОтправка на \"b@@example.com\" => ОШИБКА [Domain contains illegal character]\nОтправка на \"c@example.com\" => ОТПРАВЛЕНО",
						  service.sendEmail( "a@example.com; b@@example.com,c@example.com", "csv", 0, contractId, period ) );
			// The test waits up to 5 seconds for the 2 valid messages to arrive.
			assertTrue( mail.waitForIncomingEmail( 5000, 2 ) );
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals( List.of( "a@example.com", "c@example.com" ), List.of( messages[0].getAllRecipients()[0].toString(), messages[1].getAllRecipients()[0].toString() ) );
			assertEquals( "Баланс договора M-report", messages[0].getSubject() );
			// Part 1 of the multipart is the attachment, which carries the same CSV as mode 0.
			BodyPart file = ((MimeMultipart)messages[0].getContent()).getBodyPart( 1 );
			assertEquals( "payments.csv", file.getFileName() );
			assertEquals( csv, text( file ) );
		}
		finally
		{
			stop( mail );
		}
	}

	@Test
	public void webPassword()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int contractId = contract( "M-web" );
		// A known password is set so the mailed body can be compared exactly.
		service.contractPasswordUpdate( contractId, "secret12", false );
		GreenMail mail = start();
		try
		{
			setting( "web.mail.server.url", "https://lk.example.com" );
			// Addresses separated by newlines are split as well. The malformed one is skipped,
			// which leaves two messages.
			service.sendWebPasswordOfContractToEmail( "a@example.com\nb@@example.com\nc@example.com", contractId );
			assertTrue( mail.waitForIncomingEmail( 5000, 2 ) );
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals( 2, messages.length );
			assertEquals( "Данные по договору № M-web", messages[1].getSubject() );
			// The body carries the URL from web.mail.server.url, the contract title as the login,
			// and the password.
			assertEquals( "URL сервера (личного кабинета): https://lk.example.com\nЛогин:  \tM-web\nПароль: \tsecret12",
						  text( ((MimeMultipart)messages[1].getContent()).getBodyPart( 0 ) ) );
		}
		finally
		{
			stop( mail );
		}
	}
}
