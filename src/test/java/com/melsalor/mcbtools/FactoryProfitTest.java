package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /factoryprofit opens the Factory Profit screen with the faction's rows from the backend and their money per day. */
class FactoryProfitTest {

    @Test
    void showsTheSavedRowsWithMoneyPerDay() throws Exception {
        TestHost.get();
        Probe.ownFaction("ProfitCo");
        assertTrue(TestHost.run("/factoryprofit", "[screen] FactoryProfitScreen").contains("[screen] FactoryProfitScreen"));
        Probe.answerOwnFactionInfo("ProfitCo");
        assertTrue(TestHost.until(() -> Probe.shown().contains("ProfitCo")), Probe.shown());

        Probe.write(d -> MCBToolsMod.getApiClient().setFactoryProfit(Probe.user(), Probe.cid(), "Reactor", 200, 2, d));
        TestHost.run(":click 150 60", 0); // Refresh
        // 8,640 a day for a reactor, x2 efficiency, 2 of them; overcharge is 3 times that.
        assertTrue(TestHost.until(() -> Probe.shown().contains("x2 \u00b7 200% | Nuclear Reactor")), Probe.shown());
        String shown = Probe.shown();
        assertTrue(shown.contains("$34,560/day") && shown.contains("overcharge $103,680"), shown);
        TestHost.run(":close", 1);
    }
}
