package io.meldatix.dieselmobile;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.meldatix.dieselmobile.host.Host;
import io.meldatix.dieselmobile.host.ServerTest;
import io.meldatix.dieselmobile.server.ForumServer;
import io.meldatix.dieselmobile.server.Store;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.PaymentHistoryActivity;
import io.meldatix.dieselmobile.views.PaymentPrepareActivity;
import io.meldatix.dieselmobile.views.PaymentReceiptActivity;
import io.meldatix.dieselmobile.views.ServiceInfoActivity;
import io.meldatix.dieselmobile.views.ServiceTopicActivity;
import io.meldatix.dieselmobile.views.TopicActivity;
import io.meldatix.dieselmobile.views.WalletActivity;
import kg.mobilnik.sdk.MobilnikActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J42–J48: paid services, wallet, top-ups through the Demir Bank and Mobilnik stand-ins, payment history. */
public class PaymentsTest extends ServerTest {

    private static Host loggedIn(String username, String password) {
        return new Host().start().tap("menu_settings").row(null, 1)
                .type("username", username).type("password", password).tap("login");
    }

    private static Store.User user(String name) {
        synchronized (server.store()) {
            return server.store().user(name);
        }
    }

    /** J42: the services tab lists the services from the server. */
    @Test
    public void servicesTabListsTheServices() {
        Host host = new Host().start().tap("menu_services");
        assertTrue(logged("GET /api/v1/services/"));
        assertTrue(host.shows("title: Поднятие темы"));
        assertTrue(host.shows("title: Выделение темы"));
        assertTrue(host.shows("title: Закрепление в поиске"));
    }

    /** J42: a services load that fails for want of a connection says so, and a pull loads the services. */
    @Test
    public void servicesTabTellsOfAFailedLoad() {
        Host host = new Host().start();
        ApiClient.instance.initRetrofit("http://127.0.0.1:1/"); // nothing listens there: the request fails
        host.tap("menu_services");
        ApiClient.instance.initRetrofit(server.apiUrl());
        assertTrue(host.shows("errorMessage: " + RuntimeEnvironment.getApplication().getString(R.string.error_message)));
        pull(host);
        assertTrue(host.shows("title: Поднятие темы"));
    }

    /** Pulls the screen's swipe-to-refresh layout down, as a user does. */
    private static void pull(Host host) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) host.find("swipeToRefreshSwipeLayout");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        host.settle();
    }

    /** J43: one service's overview shows its price, my balance and my topics, split by whether the service is on. */
    @Test
    public void serviceOverviewShowsPriceBalanceAndMyTopics() {
        Host host = loggedIn("Aibek", "aibek123").tap("menu_services").row(null, 1);
        assertEquals(ServiceInfoActivity.class, host.activity().getClass());
        assertTrue(logged("GET /api/v1/services/topic-colorizer/ [Aibek]"));
        assertTrue(host.shows("Выделение темы — 20 сом в сутки"));
        assertTrue(host.shows("text: Кошелёк"));
        assertTrue(host.shows("title: Замена ремня ГРМ на 4D56"));
        assertFalse(host.shows("Тем нет"));
        host.tap("activeTopics");
        assertTrue(host.shows("Тем нет"));
    }

    /** J44: the Up button of my topic's first post opens the service on that topic; with no money it is refused. */
    @Test
    public void upOnMyTopicIsRefusedForWantOfMoney() {
        Host host = loggedIn("Aibek", "aibek123");
        host.start(TopicActivity.newTopicInstance(RuntimeEnvironment.getApplication(), 10, 105, "Замена ремня ГРМ на 4D56", 2));
        host.tap("upperServiceLayout");
        assertEquals(ServiceTopicActivity.class, host.activity().getClass());
        assertTrue(host.shows("activateButton: Поднять тему"));
        assertTrue(host.shows("text2: 12:00"));
        host.tap("activateButton");
        assertTrue(logged("POST /api/v1/services/topic-upper/ [Aibek] -> 402"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Недостаточно средств на балансе"));
        assertEquals(ServiceTopicActivity.class, host.activity().getClass());
        synchronized (server.store()) {
            assertFalse(server.store().topics.get(105).upActive);
        }
    }

    /** J45: the wallet shows the balance and the personal account number, also in its dialog. */
    @Test
    public void walletShowsBalanceAndPersonalAccount() {
        Host host = loggedIn("Aibek", "aibek123").row(null, 3);
        assertEquals(WalletActivity.class, host.activity().getClass());
        assertTrue(host.shows("text2: 0 сом"));
        assertTrue(host.shows("text2: 100002"));
        host.row("recyclerView", 6);
        assertTrue(host.shows("title: Пополните счёт в терминале Pay24"));
        assertTrue(host.shows("account: 100002"));
    }

    /** J45: after a failed fetch of the profile, a pull that fetches it shows the wallet's rows again. */
    @Test
    public void walletShowsItsRowsAfterAFailedFetch() {
        Host host = loggedIn("Aibek", "aibek123");
        DataStorage.get().profile = null;
        ApiClient.instance.initRetrofit("http://127.0.0.1:1/"); // nothing listens there: the fetch fails
        host.row(null, 3);
        ApiClient.instance.initRetrofit(server.apiUrl());
        assertEquals(WalletActivity.class, host.activity().getClass());
        assertFalse(host.shows("text2: 100002"));
        pull(host);
        assertTrue(host.shows("text2: 100002"));
        assertFalse(host.shows(RuntimeEnvironment.getApplication().getString(R.string.error_message)));
    }

    /** J46: the amount is checked against minSum..maxSum; a good one reaches the bank stand-in, which declines it. */
    @Test
    public void demirTopUpChecksTheSumAndComesBackDeclined() {
        Host host = loggedIn("Aibek", "aibek123").row(null, 3).row("recyclerView", 5);
        assertEquals(PaymentPrepareActivity.class, host.activity().getClass());
        int requests = server.log().size();
        host.type("amount", "49").tap("pay");
        assertTrue(host.shows("errorMessage: Сумма должна быть не меньше 50 сом"));
        host.type("amount", "15001").tap("pay");
        assertTrue(host.shows("errorMessage: Сумма должна быть не больше 15000 сом"));
        host.type("amount", "1.5").tap("pay");
        assertTrue(host.shows("errorMessage: Введите сумму"));
        assertEquals(requests, server.log().size());

        host.type("amount", "15000").tap("pay");
        assertTrue(logged("POST /bank/demir -> 200"));
        assertTrue(logged("GET /bank/demir/fail/"));
        assertEquals(PaymentPrepareActivity.class, host.activity().getClass());
        assertTrue(host.shows("message: Оплата не прошла: банк отклонил платёж."));
        assertEquals(0, user("Aibek").balance, 0);
    }

    /** J47: a Mobilnik top-up goes to the Mobilnik stand-in under the setting's server, sends an OTP and is declined. */
    @Test
    public void mobilnikTopUpIsDeclined() {
        Host host = loggedIn("Aibek", "aibek123").row(null, 3).row("recyclerView", 7);
        host.type("amount", "100").tap("pay");
        assertEquals(MobilnikActivity.class, host.activity().getClass());
        assertTrue(logged("POST /mobilnik/open/acquiring.create_order/ -> 200"));
        host.type("phoneNumber", "555000002").tap("loginBtn");
        host.type("smsCode", server.lastCode("555000002")).tap("loginBtn");
        for (int i = 0; i < 40 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Платёж отклонён"); i++) {
            host.settle();
        }
        assertEquals("Платёж отклонён: недостаточно средств на счёте Мобильник", ShadowToast.getTextOfLatestToast());
        assertEquals(0, user("Aibek").balance, 0);
    }

    /** J48: the payment history lists a declined attempt, whose receipt shows nothing paid. */
    @Test
    public void paymentHistoryShowsDeclinedAttemptsAndAReceipt() {
        Host host = loggedIn("Aibek", "aibek123").row(null, 3).row("recyclerView", 5);
        host.type("amount", "500").tap("pay").tap("button1").back();
        host.row("recyclerView", 13);
        assertEquals(PaymentHistoryActivity.class, host.activity().getClass());
        assertTrue(host.shows("title: Пополнение счёта через Demir Bank: отклонено (банк отклонил операцию)"));
        host.row("recyclerView", 0);
        assertEquals(PaymentReceiptActivity.class, host.activity().getClass());
        assertTrue(host.shows("content: 500.00 сом"));
        assertTrue(host.shows("title: Оплачено"));
        assertTrue(host.shows("content: 0.00 сом"));
    }

    /** The paid path, with the billing stand-in set to paid by this test: a top-up raises the balance, which pays for Up. */
    @Test
    public void paidTopUpPaysForUpOnMyTopic() {
        ForumServer.Billing.paid = true;
        try {
            Host host = loggedIn("Dinara", "dinara123").row(null, 3).row("recyclerView", 5);
            host.type("amount", "100").tap("pay");
            assertTrue(host.shows("message: Баланс пополнен"));
            host.tap("button");
            assertEquals(WalletActivity.class, host.activity().getClass());
            assertTrue(host.shows("text2: 100 сом"));

            host.back().tap("menu_services").row(null, 0).row("recyclerView", 0);
            assertTrue(host.shows("activateButton: Поднять тему"));
            host.tap("activateButton");
            assertEquals("Поднятие темы включено", ShadowToast.getTextOfLatestToast());
            assertEquals(ServiceInfoActivity.class, host.activity().getClass());
            assertFalse(host.shows("title: Какое масло лить в 2.5 CRDi"));
            host.tap("activeTopics");
            assertTrue(host.shows("title: Какое масло лить в 2.5 CRDi"));
            assertEquals(90, user("Dinara").balance, 0);
        } finally {
            ForumServer.Billing.paid = false;
        }
    }
}
