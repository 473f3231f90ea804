/*
 * Builds randomized tournaments for tests. Each constructor draws per-mille rates, rating bounds
 * and point values from a seeded Random. It then lets properties override them, or replaces most
 * of them with values measured on an existing tournament. generate() turns the rates into integer
 * thresholds and, when no copied tournament exists, builds a header and rated players. It then
 * plays the rounds in order: manageAbsences records byes and retirements, RoundPairer.pairAndStore
 * pairs the round, and manageRound gives each board a forfeit, quick-game or rating-based result.
 * All draws come from the instance's SeedSource, so an equal seed with equal inputs repeats them
 * in the same order.
 */
package jalsafen.generator;

import app.tournament.model.ColorOutcome;
import app.tournament.model.ConfigValues;
import app.tournament.model.DateValue;
import app.tournament.model.EloList;
import app.tournament.model.EventInfo;
import app.tournament.model.MeasurementSet;
import app.tournament.model.Outcome;
import app.tournament.model.PairingEntry;
import app.tournament.model.Player;
import app.tournament.model.PlayerList;
import app.tournament.model.PlayerName;
import app.tournament.model.Round;
import app.tournament.model.Tiebreak;
import app.tournament.model.TiebreakRules;
import app.tournament.model.TournamentData;
import app.tournament.model.PlayerEntry;
import tournament.pairing.Combinatorics;
import tournament.pairing.Layout;
import tournament.pairing.ScoreCalculator;
import tournament.pairing.TournamentQueries;
import app.pairing.PairingTable;
import app.pairing.RoundPairer;
import app.report.ExtendedTrfReport;
import app.report.io.TrfExtraParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.logging.Log;

/**
 * Generates random test tournaments. The generation parameters are drawn at random and can be
 * overridden by properties or derived from an existing tournament.
 */
public class TournamentGenerator {

    private static Log log = null;

    /**
     *  Seed for the next generator instance; it is reset to null once used
     */
    public static Long seed = null;


    /**
     *  Integer generation parameters; rates are per mille values
     */
    enum ParameterKind {PlayersNumber, RoundsNumber, ForfeitRate, QuickgameRate, ZPBRate, RetiredRate, HPBRate, FPBRate, HighestRating, LowestRating, Groups, Separator};

    /**
     *  Values of the integer generation parameters, indexed by {@code ParameterKind} ordinal
     */
    private int[] intParameters;

    /**
     *  Points awarded for each kind of result
     */
    enum PointKind {WWPoints, BWPoints, WDPoints, BDPoints, WLPoints, BLPoints, ZPBPoints, HPBPoints, FPBPoints, PABPoints, FWPoints, FLPoints};

    /**
     *  Point values, indexed by {@code PointKind} ordinal
     */
    private float[] pointValues;

    /** Randomization source of this generator instance
     */
    private SeedSource source;

    /**
     * @return the seed of this generator's random sequence
     */
    public Long getSeed() {
        // Either the value of the static seed at construction time or a System.nanoTime() reading.
        // Assigning it to TournamentGenerator.seed before building another generator with the same
        // constructor and input replays the same random sequence.
        return source.seedValue;
    }

    /**
     * Uniform value in [0, 1) taken from the instance's own Random, so it advances the seeded
     * sequence shared with every other draw of this generator.
     */
    private double randomDouble() {
        return source.random.nextDouble();
    }


    /**
     * Standard normal value (mean 0, deviation 1); only assignRatings uses it, once per player.
     */
    private double randomGaussian() {
        return source.random.nextGaussian();
    }


    /**
     *
     * @param base  first value in the range
     * @param range
     * @return an integer in the range from {@code base} to {@code base} + {@code range}
     */
    private int randomOffset(int base, int range) {
        // A zero range returns without touching the Random, so it does not advance the sequence;
        // later draws then differ from those of a run where the range is non-zero.
        if (range == 0) {
            return base;
        } else {
            // Rounding range * [0,1) gives 0..range inclusive, with both end values half as likely
            // as the inner ones; for range 2 the chances are 1/4, 1/2 and 1/4.
            return base + (int) Math.round(range * randomDouble());        
        }
    }


    /**
     *
     * @param base the first value
     * @param range range of values to be returned from the first {@code base} value
     * @param groups number of weighted groups the range is divided into.
     *          <p> When positive, the lower groups get the higher weights.
     *          <p> When negative, the higher groups get the higher weights.
     * @return {@code base} plus a weighted random offset within {@code range}
     */
    private int randomGroupedOffset(int base, int range, int groups) {
        // With a single group every offset has the same weight, so the plain uniform draw is used
        // instead of building the weighted list.
        if (groups == 1)
            return randomOffset(base, range);
        // Builds a list in which each offset appears once per unit of its group's weight, then
        // picks one entry uniformly. For example, range 10 with groups 2 gives step 5: offsets
        // 1..5 appear twice and 6..10 once, so the lower half is twice as likely; with groups -2
        // the weights swap. Offset 0 is never listed.
        List<Integer> values = new ArrayList<>();
        int absGroups = Math.abs(groups);
        float step = (float) range / absGroups;
        for (int i = 1; i <= absGroups; i++) {
            int elements = (groups > 0) ? groups + 1 - i : i;
            for (int j = (int) ((i - 1) * step) + 1; j <= (int) (i * step); j++) {
                for (int k = 1; k <= elements; k++) {
                    values.add(j);
                }
            }
        }
        
        // When every group slice is empty, as with range 0, the base is returned unchanged.
        // Because randomOffset rounds, the first and last list entries are half as likely as the
        // others.
        int size = values.size();
        return base + ((size > 0) ? values.get(randomOffset(0, size - 1)) : 0);
    }


    /**
     * Keys must match the enum constant names exactly; absent keys keep the value already drawn. A
     * value that does not parse throws NumberFormatException, which no constructor catches, so it
     * leaves the constructor.
     */
    private void applyProperties(Properties properties) {
        for (ParameterKind key : ParameterKind.values()) {
            String value = properties.getProperty(key.toString());
            if (value != null)
                intParameters[key.ordinal()] = Integer.parseInt(value);
        }
        
        for (PointKind key : PointKind.values()) {
            String value = properties.getProperty(key.toString());
            if (value != null)
                pointValues[key.ordinal()] = Float.parseFloat(value);
        }
    }


    /** Derives the generation parameters and the player ratings from the given {@code tournament}
     * @param tournament
     */
    private void loadFromTournament(TournamentData tournament) {
        // Runs before any ScoreCalculator value is read further down in this method.
        ScoreCalculator.computeScores(tournament);
        
        ConfigValues header = tournament.getHeader();
        int playersNumber = header.getPlayersNumber();
        intParameters[ParameterKind.PlayersNumber.ordinal()] = playersNumber;
        int roundsNumber = header.getRoundsNumber();
        intParameters[ParameterKind.RoundsNumber.ordinal()] = roundsNumber;
        
        int zpbNumber = 0;
        int hpbNumber = 0;
        int fpbNumber = 0;
        int forfeitNumber = 0;
        int quickgamesNumber = 0;
        
        // The bye lists and the forfeit-loss list of each round hold one entry per player; these
        // entries are summed over all rounds.
        for (Round absRound: TournamentQueries.getOrCreateRounds(tournament).getRounds()) {
            zpbNumber +=absRound.getZpb().size();
            hpbNumber += absRound.getHpb().size();
            fpbNumber += absRound.getFpb().size();
            
            forfeitNumber += absRound.getFl().size();
            // Boards whose white player is null are skipped, so forfeited boards (whose players
            // were moved aside by manageRound) are counted only through the forfeit-loss list.
            // Each remaining board counts as at most one quick game, judged by white's result.
            for(PairingEntry pairingEntry: absRound.getPairings().getPairings()) {
                if (pairingEntry.getWhite() != null) {
                    assert pairingEntry.getBlack() != null;
                    ColorOutcome gameOutcome = pairingEntry.getResult();
                    // A board without a result (not played yet) is not counted.
                    if (gameOutcome == null) continue;
                    Outcome result = gameOutcome.getWhiteResult();
                    if (
                           result.equals(Outcome.QUICKWIN) 
                        || result.equals(Outcome.QUICKDRAW)
                        || result.equals(Outcome.QUICKLOSS)
                    ) {
                        quickgamesNumber++;
                    } // if quick game end
                } // if not bye player
                
            } // for each board
            
        } // for each round
        
        // Rates are per mille of player-rounds, not of boards. Example: 20 players and 5 rounds
        // give 100, so PER_MIL_VALUE is 10. Three zero-point byes then yield ZPBRate 30, and four
        // forfeit-loss entries yield ForfeitRate 80, because the forfeit count is doubled. The
        // casts truncate. With zero players or rounds the factor is infinite: a zero count becomes
        // 0 and any other count becomes Integer.MAX_VALUE.
        int gameNumber = playersNumber * roundsNumber;
        final float PER_MIL_VALUE = (1000 / (float)(gameNumber));
        
        intParameters[ParameterKind.ZPBRate.ordinal()] = (int)(zpbNumber * PER_MIL_VALUE);
        intParameters[ParameterKind.HPBRate.ordinal()] = (int)(hpbNumber * PER_MIL_VALUE);
        intParameters[ParameterKind.FPBRate.ordinal()] = (int)(fpbNumber * PER_MIL_VALUE);
        intParameters[ParameterKind.ForfeitRate.ordinal()] = (int)(2 * forfeitNumber * PER_MIL_VALUE);
        
        intParameters[ParameterKind.QuickgameRate.ordinal()] = (int)(2 * quickgamesNumber * PER_MIL_VALUE);
        
        // PointKind.valueOf needs a PointKind constant named after every GameResult constant
        // followed by "Points"; a missing one throws IllegalArgumentException.
        for (ScoreCalculator.GameResult key : ScoreCalculator.GameResult.values()) {
            pointValues[PointKind.valueOf(key.name() + "Points").ordinal()] = ScoreCalculator.getCount(key);
        }
        
        // Ratings are read by pairing number 1..playersNumber into index number - 1. When the
        // tournament copy in the constructor succeeds, generate() skips buildPlayers, so these
        // ratings are the ones that playGame uses.
        Layout.calculate(tournament, false);
        playerRatings = new Integer[playersNumber];
        for (int i = 1; i <= playersNumber; i++) {
            playerRatings[i - 1] = Layout.getPlayerRating(i);
        }
    }


    /**
     * Builds the generator from random parameters, overridden by the values found in the
     * property file {@code extraFile}, if it can be read. Property keys are the names of
     * {@code ParameterKind} and {@code PointKind} constants.
     *
     *  @param extraFile name of the property file, or null
     */public TournamentGenerator(String extraFile) {
        // The static seed is read here, and SeedSource clears it, so a seed set once applies only
        // to this instance. The draws below run in a fixed order; reordering them changes what a
        // stored seed reproduces.
        source = seed == null ? new SeedSource() : new SeedSource(seed.longValue());
        intParameters = new int[ParameterKind.values().length];
        pointValues = new float[PointKind.values().length];

        // Player count is 16..415. The 400 offsets split into 50 groups of 8, and group i has
        // weight 51 - i, so offsets 1..8 are fifty times as likely as 393..400.
        int playersNumber = randomGroupedOffset(15, 400, 50);
        intParameters[ParameterKind.PlayersNumber.ordinal()] = playersNumber;

        // The range grows with the natural logarithm of the player count, and negative groups
        // favour the higher offsets. Example: 100 players give range (int) 9.21 = 9, so the round
        // count is 6..14, with 13 and 14 five times as likely as 6.
        int roundsNumber = randomGroupedOffset(5, (int) (2 * Math.log(playersNumber)), -5);
        intParameters[ParameterKind.RoundsNumber.ordinal()] = roundsNumber;

        // All rates are per mille. Forfeits fall in 10..100, quick games 0..20, zero-point byes
        // 0..20, half-point byes 5..45 and full-point byes 0..2. Retirement stays off unless a
        // property sets it, since manageAbsences needs a positive RetiredRate.
        intParameters[ParameterKind.ForfeitRate.ordinal()] = randomOffset(10, 90);
        intParameters[ParameterKind.QuickgameRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.ZPBRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.RetiredRate.ordinal()] = 0;
        intParameters[ParameterKind.HPBRate.ordinal()] = randomOffset(5, 40);
        intParameters[ParameterKind.FPBRate.ordinal()] = randomOffset(0, 2);
        // Highest is 2400..2800 and lowest 1400..2300, so the highest always exceeds the lowest by
        // at least 100.
        int highestRating = randomOffset(2400, 400);
        intParameters[ParameterKind.HighestRating.ordinal()] = highestRating;
        int lowestRating = randomOffset(1400, 900);
        // Only the stored lowest is rounded down to a hundred; the Groups count below uses the
        // unrounded value. Example: highest 2600 and lowest 1850 store 1800, and Groups becomes
        // 750 / 400 = 1 plus 0..3.
        intParameters[ParameterKind.LowestRating.ordinal()] = lowestRating / 100 * 100;
        intParameters[ParameterKind.Groups.ordinal()] = (highestRating - lowestRating) / 400 + randomOffset(0, (highestRating - lowestRating) / 200);
        // Gap subtracted from the middle rating in assignRatings, and kept between rating bands in
        // assignRatingsByGroups; 20..70.
        intParameters[ParameterKind.Separator.ordinal()] = randomOffset(20, 50);

        // Default point values come from ScoreCalculator.getResultWeight for each GameResult,
        // mapped by name as in loadFromTournament.
        for (ScoreCalculator.GameResult key: ScoreCalculator.GameResult.values()) {
            pointValues[PointKind.valueOf(key.name() + "Points").ordinal()] = ScoreCalculator.getResultWeight(key);
        }


        // A file that is missing or unreadable raises an IOException. That exception is caught
        // with a message, and all drawn values stay in place. The stream is closed before
        // applyProperties runs.
        if (extraFile != null) try {
            Properties properties = new Properties();
            try (InputStream inputStream = new FileInputStream(extraFile)) {
                properties.load(inputStream);
            }
            applyProperties(properties);

        } catch(IOException ignored) {
            System.out.println("Property file " + extraFile + " not found and not used");
        }
    }


    /** Builds the generator from random parameters, overridden by the given {@code properties}
     * @param properties parameter values keyed by the names of {@code ParameterKind} and {@code PointKind} constants
     */public TournamentGenerator(Properties properties) {
        // Makes the same draws in the same order as the file-based constructor, so an equal seed
        // gives equal defaults before the overrides.
        source = seed == null ? new SeedSource() : new SeedSource(seed.longValue());
        intParameters = new int[ParameterKind.values().length];
        pointValues = new float[PointKind.values().length];

        int playersNumber = randomGroupedOffset(15, 400, 50);
        intParameters[ParameterKind.PlayersNumber.ordinal()] = playersNumber;

        int roundsNumber = randomGroupedOffset(5, (int) (2 * Math.log(playersNumber)), -5);
        intParameters[ParameterKind.RoundsNumber.ordinal()] = roundsNumber;

        intParameters[ParameterKind.ForfeitRate.ordinal()] = randomOffset(10, 90);
        intParameters[ParameterKind.QuickgameRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.ZPBRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.RetiredRate.ordinal()] = 0;
        intParameters[ParameterKind.HPBRate.ordinal()] = randomOffset(5, 40);
        intParameters[ParameterKind.FPBRate.ordinal()] = randomOffset(0, 2);
        int highestRating = randomOffset(2400, 400);
        intParameters[ParameterKind.HighestRating.ordinal()] = highestRating;
        int lowestRating = randomOffset(1400, 900);
        intParameters[ParameterKind.LowestRating.ordinal()] = lowestRating / 100 * 100;
        intParameters[ParameterKind.Groups.ordinal()] = (highestRating - lowestRating) / 400 + randomOffset(0, (highestRating - lowestRating) / 200);
        intParameters[ParameterKind.Separator.ordinal()] = randomOffset(20, 50);

        for (ScoreCalculator.GameResult key: ScoreCalculator.GameResult.values()) {
            pointValues[PointKind.valueOf(key.name() + "Points").ordinal()] = ScoreCalculator.getResultWeight(key);
        }


        if (properties.size() > 0) {
            applyProperties(properties);
        }
    }


    /** Builds the generator from the parameters and players of the given {@code tournament},
     *  keeping a copy of it without rounds as the base of the generated tournament
     *
     *  @param tournament reference tournament
     */
    public TournamentGenerator(TournamentData tournament) {
        // Random defaults are drawn first and then mostly overwritten by loadFromTournament.
        // RetiredRate, the rating bounds, Groups and Separator keep their drawn values. These feed
        // rating assignment only if the copy below fails and generate() has to build players.
        source = seed == null ? new SeedSource() : new SeedSource(seed.longValue());
        intParameters = new int[ParameterKind.values().length];
        pointValues = new float[PointKind.values().length];

        int playersNumber = randomGroupedOffset(15, 400, 50);
        intParameters[ParameterKind.PlayersNumber.ordinal()] = playersNumber;
        int roundsNumber = randomGroupedOffset(5, (int) (2 * Math.log(playersNumber)), -5);
        intParameters[ParameterKind.RoundsNumber.ordinal()] = roundsNumber;
        intParameters[ParameterKind.ForfeitRate.ordinal()] = randomOffset(10, 90);
        intParameters[ParameterKind.QuickgameRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.ZPBRate.ordinal()] = randomOffset(0, 20);
        intParameters[ParameterKind.RetiredRate.ordinal()] = 0;
        intParameters[ParameterKind.HPBRate.ordinal()] = randomOffset(5, 40);
        intParameters[ParameterKind.FPBRate.ordinal()] = randomOffset(0, 2);
        int highestRating = randomOffset(2400, 400);
        intParameters[ParameterKind.HighestRating.ordinal()] = highestRating;
        int lowestRating = randomOffset(1400, 900);
        intParameters[ParameterKind.LowestRating.ordinal()] = lowestRating / 100 * 100;
        intParameters[ParameterKind.Groups.ordinal()] = (highestRating - lowestRating) / 400 + randomOffset(0, (highestRating - lowestRating) / 200);
        intParameters[ParameterKind.Separator.ordinal()] = randomOffset(20, 50);

        for (ScoreCalculator.GameResult key: ScoreCalculator.GameResult.values()) {
            pointValues[PointKind.valueOf(key.name() + "Points").ordinal()] = ScoreCalculator.getResultWeight(key);
        }


        loadFromTournament(tournament);
        String tName = tournament.getHeader().getTournamentData().getName();

        // The tournament is written out as extended TRF text, encoded as UTF-8 and parsed back,
        // giving a separate TournamentData model for the generated rounds.
        ExtendedTrfReport extendedReport = new ExtendedTrfReport(tournament);
        TrfExtraParser parser = new TrfExtraParser();

        try {
            parser.read(new ByteArrayInputStream(extendedReport.toString().getBytes("UTF-8")), tName);
            this.tournament = parser.finishModel();
            List<Round> rounds = TournamentQueries.getOrCreateRounds(this.tournament).getRounds();
            // Removes every round from the list that getRounds returns, then zeroes the current
            // and completed round counters, so generation starts from round 1 with the copied
            // header and players.
            while (rounds.size() > 0) {
                rounds.remove(0);
            }
            ConfigValues header = this.tournament.getHeader();
            header.setCurrentRound(0);
            header.setCompletedRounds(0);

            // When anything above fails before finishModel returns, this.tournament stays null and
            // generate() builds a fresh header and random players instead.
            ScoreCalculator.reset();

        } catch (Exception error) {
        }
    }

    /**
     * Generates the tournament: players and header are built on the first call, then all rounds are paired and played.
     * @return the generated tournament
     * @throws RuntimeException naming the seed when the generation fails
     */
    public TournamentData generate() {
        // Counts are recomputed on every call from intParameters. Adding 500 before dividing by
        // 1000 rounds half up. Example: 100 players and 9 rounds give gameCount 900; a forfeit
        // rate of 50 gives (500 + 45000) / 1000 = 45, and a zero-point-bye rate of 7 gives 6. Each
        // count is later compared with a draw from 0..gameCount.
        playerCount = intParameters[ParameterKind.PlayersNumber.ordinal()];
        roundCount = intParameters[ParameterKind.RoundsNumber.ordinal()];
        gameCount = playerCount * roundCount;
        zpbCount = (500 + gameCount * intParameters[ParameterKind.ZPBRate.ordinal()]) / 1000;
        retiredRate = intParameters[ParameterKind.RetiredRate.ordinal()];
        hpbCount = (500 + gameCount * intParameters[ParameterKind.HPBRate.ordinal()]) / 1000;
        fpbCount = (500 + gameCount * intParameters[ParameterKind.FPBRate.ordinal()]) / 1000;
        forfeitCount = (500 + gameCount * intParameters[ParameterKind.ForfeitRate.ordinal()]) / 1000;
        quickgameCount = (500 + gameCount * intParameters[ParameterKind.QuickgameRate.ordinal()]) / 1000;
        try {
            // buildHeader and buildPlayers read playerCount and roundCount, so the counts above
            // must be set first.
            if (tournament == null) {
                tournament = new TournamentData();
                tournament.setHeader(buildHeader());
                tournament.setPlayers(buildPlayers());
            }
            generateRounds();
            return tournament;
        } catch (Exception error) {
            // The seed in the message can be assigned to TournamentGenerator.seed to replay the
            // failing run.
            String message = "TOURNAMENT " + tournament.getHeader().getTournamentData().getName() + " FAILED (seed=" + source.seedValue + ")";
            throw new RuntimeException(message, error);
        } catch (Throwable error) {
            // Catches Errors such as AssertionError, which the Exception clause above lets
            // through.
            throw new RuntimeException("Failed seed: " + source.seedValue, error);
        }
    }

    /**
     * Null until generate() runs, unless the tournament constructor's copy succeeded.
     */
    public TournamentData getTournament() {
        return tournament;
    }

    /**
     * Produces a compact summary that generateRounds stores as the tournament place. Each integer
     * parameter after the first two gives its first letter plus its value, and each point kind
     * gives its first two letters plus its value. Example: ForfeitRate 50 gives "F50" and WDPoints
     * 0.5 gives "WD.5". Letters repeat (F, H), so only their order identifies them.
     */
    private String describeParameters() {
        String result = "";
        // PlayersNumber and RoundsNumber are left out
        int truncPrefix = 2;
        for (ParameterKind key: ParameterKind.values()) {
            // The counter starts at 2 and turns negative from the third constant on, which skips
            // PlayersNumber and RoundsNumber.
            if (--truncPrefix < 0) {
                result = result + key.toString().substring(0, 1)
                        + intParameters[key.ordinal()]
                ;
            }
        }
        for (PointKind key: PointKind.values()) {
            float value = pointValues[key.ordinal()];
            // Whole values print without decimals; others print with one decimal in the default
            // locale.
            String strValue = (value == (int)value)
                    ? String.format("%1d", (int) value)
                    : String.format("%.1f", value);
            // Only a leading zero followed by more characters is dropped: "0.5" becomes ".5" while
            // "0" stays "0".
            if ((strValue.charAt(0) == '0') && (strValue.length() > 1))
            	strValue = strValue.substring(1);
            result = result + key.toString().substring(0, 2) + strValue;
        }

        return result;
    }

    
    private void generateRounds() {
        ConfigValues header = this.tournament.getHeader();
        PlayerEntry tournamentName = header.getTournamentData();
        // Overwrites the name and the "Computer" place set in buildTournamentData, including for a
        // copied tournament.
        tournamentName.setName("AutoTest " +  source.seedValue);
        tournamentName.setPlace(describeParameters());

        // An even seed passes true, an odd one false; a negative odd seed leaves a remainder of
        // -1, which also gives false.
        TournamentQueries.getOrCreateRounds(tournament).setWhiteToOddsAtStart(source.seedValue % 2 == 0);
        ScoreCalculator.reset();
        PairingTable.reset();

        // ScoreCalculator and PairingTable are reset before the first round and again after each
        // round, and the completed-round counter follows the loop.
        for (int roundNumber = 1; roundNumber <= roundCount; roundNumber++) {
            manageRound(roundNumber);
            header.setCompletedRounds(roundNumber);
            ScoreCalculator.reset();
            PairingTable.reset();
        }
    }

    private ConfigValues buildHeader() {
        ConfigValues header = new ConfigValues();
        PlayerEntry tournamentData = buildTournamentData();
        header.setTournamentData(tournamentData);
        MeasurementSet configuration = buildConfiguration();
        header.setConfiguration(configuration);

        header.setPlayersNumber(playerCount);
        header.setRoundsNumber(roundCount);
        header.setCurrentRound(0);
        header.setCompletedRounds(0);

        return header;
    }


    /**
     * The start date is the current clock formatted as yyyyMMddHHmmss, so two runs with the same
     * seed still differ in this field.
     */
    private PlayerEntry buildTournamentData() {
        PlayerEntry tournamentData = new PlayerEntry();
        Date actualDate = new Date();
        String startDate = new SimpleDateFormat("yyyyMMddHHmmss").format(actualDate);
        tournamentData.setOrganizer("Auto-Generator");
        tournamentData.setFederation("FIDE");
        tournamentData.setArbiter("Auto-Generator");
        tournamentData.setPlace("Computer");
        EventInfo eventInfo = new EventInfo();
        eventInfo.setType("Individual");
        eventInfo.setPairingSystem(" Swiss Dutch 2017 rules");
        tournamentData.setType(eventInfo);
        DateValue startingDate = new DateValue();
        startingDate.setInfoDate(startDate);
        tournamentData.setStartingDate(startingDate);
        return tournamentData;
    }

    /**
     * FIDE is the only rating type. Tiebreaks apply in the order listed, ending with ID. White's
     * win, draw and loss points go to the generic setters; black's go to the black-specific ones.
     */
    private MeasurementSet buildConfiguration() {
        MeasurementSet configuration = new MeasurementSet();
        EloList eloList = new EloList();
        List<String> ratingAgencies = eloList.getRatingTypeOrder();
        ratingAgencies.add("FIDE");
        TiebreakRules tiebreakRules = new TiebreakRules();
        List<Tiebreak> tiebreaks = tiebreakRules.getTieBreaks();
        tiebreaks.add(Tiebreak.POINTS);
        tiebreaks.add(Tiebreak.BUCHHOLZ_CUT_1);
        tiebreaks.add(Tiebreak.AVERAGE_PERFORMANCE_RATING_OPPONENTS);
        tiebreaks.add(Tiebreak.ID);

        configuration.setInitialRankings(eloList);
        configuration.setTieBreakers(tiebreakRules);

        configuration.setPointsForBlackDraw(pointValues[PointKind.BDPoints.ordinal()]);
        configuration.setPointsForBlackLoss(pointValues[PointKind.BLPoints.ordinal()]);
        configuration.setPointsForBlackWin(pointValues[PointKind.BWPoints.ordinal()]);
        configuration.setPointsForDraw(pointValues[PointKind.WDPoints.ordinal()]);
        configuration.setPointsForForfeitLoss(pointValues[PointKind.FLPoints.ordinal()]);
        configuration.setPointsForForfeitWin(pointValues[PointKind.FWPoints.ordinal()]);
        configuration.setPointsForFullPointBye(pointValues[PointKind.FPBPoints.ordinal()]);
        configuration.setPointsForHalfPointBye(pointValues[PointKind.HPBPoints.ordinal()]);
        configuration.setPointsForLoss(pointValues[PointKind.WLPoints.ordinal()]);
        configuration.setPointsForPairingAllocatedBye(pointValues[PointKind.PABPoints.ordinal()]);
        configuration.setPointsForWin(pointValues[PointKind.WWPoints.ordinal()]);
        configuration.setPointsForZeroPointBye(pointValues[PointKind.ZPBPoints.ordinal()]);
        configuration.setPairingIDs(true);

        return configuration;
    }

    /**
     * Rating of each player, indexed by pairing number - 1
     */
    private Integer[] playerRatings;

    /**
     * Any Throwable from the Gaussian method switches to the band method. One example is the
     * division by zero a Groups property of -1 causes after its increment. A failure in the band
     * method leaves through generate().
     */
    private PlayerList buildPlayers() {
        try {
            assignRatings();

        } catch (Throwable ignored) {
            assignRatingsByGroups();
        }
        
        PlayerList playerList = new PlayerList();
        
        // Both methods fill playerRatings in decreasing order, so pairing number 1 gets the
        // highest rating.
        for (int id = 1; id <= playerCount; id++) {
            playerList.getPlayers().add(createPlayer(id));
        }
        
        return playerList;
    }

    /**
     *  Assigns Gaussian distributed ratings in decreasing order, narrowing the spread
     *  until at most one player exceeds the highest rating
     */
    private void assignRatings() {

        int separator = intParameters[ParameterKind.Separator.ordinal()];
        int suggestedHighest = intParameters[ParameterKind.HighestRating.ordinal()];
        int suggestedLowest = intParameters[ParameterKind.LowestRating.ordinal()];
        int groups = intParameters[ParameterKind.Groups.ordinal()];

        // Sorting the Gaussian values in descending order makes the ratings fall as the index
        // grows.
        List<Double> gaussianNumbers = new ArrayList<>();
        for (int id = 1; id <= playerCount; id++) {
            gaussianNumbers.add(randomGaussian());
        }

        Collections.sort(gaussianNumbers);
        Collections.reverse(gaussianNumbers);

        // Example: highest 2600, lowest 1800 and separator 30 give middle 2170 and range 800.
        int suggestedMiddle = (suggestedHighest + suggestedLowest) / 2 - separator;
        int suggestedRange = suggestedHighest - suggestedLowest;
        playerRatings = new Integer[playerCount];
        
        int outOfRange;
        // Each pass increments groups first, so the first spread is range / (Groups + 1). Ratings
        // above the highest are clipped and counted; those below the lowest are raised silently.
        // Example: Groups 1 gives spread 400, so a Gaussian of 1.2 gives 2650 and is clipped. If
        // two clip, the next pass uses 800 / 3 = 266. The loop ends because the spread shrinks to
        // 0, where every rating equals the middle, which is below the highest.
        do { // Ratings are clipped to the suggested range
            outOfRange = 0;
            groups++;
            int elo_range = suggestedRange / groups;
            for (int id = 0; id < playerCount; id++) {
                int player_rating = (int) Math.round(gaussianNumbers.get(id) * elo_range + suggestedMiddle);
                if (player_rating > suggestedHighest) {
                    outOfRange++;
                    player_rating = suggestedHighest;
                }
                playerRatings[id] = Math.max(player_rating, suggestedLowest);
            }
        } while (outOfRange > 1);
        
    }

    /**
     *  Assigns ratings dividing the players into groups of binomially distributed sizes,
     *  each group in its own rating range, the ranges kept apart by the separator
     */
    private void assignRatingsByGroups() {
        int maxGroup = intParameters[ParameterKind.Groups.ordinal()];

        // Halve the number of groups until it does not exceed the number of players
        int groupCount;
        // Halving keeps 2^maxGroup no larger than the player count. Example: Groups 3 with 40
        // players keeps groupCount 8 and maxGroup 3; with 5 players it drops to 4 and 2.
        for (groupCount = (int) Math.pow(2, maxGroup); groupCount > playerCount; groupCount /= 2) {
            maxGroup--;
        }

        int minGroupMembers = Math.max(1, playerCount / groupCount);
        int[] groupMembers = new int[maxGroup + 1];
        int assigned = 0;
        // Group sizes are symmetric around the middle group, which takes the remaining players
        for (int group = 0; group < (maxGroup + 1) / 2; group++) {
            int group_size = minGroupMembers * Combinatorics.binomial(maxGroup, group);
            groupMembers[group] = group_size;
            groupMembers[maxGroup - group] = group_size;
            assigned += 2 * group_size;
        }

        groupMembers[(maxGroup + 1) / 2] += playerCount - assigned;

        int separator = intParameters[ParameterKind.Separator.ordinal()];
        int maxRating = intParameters[ParameterKind.HighestRating.ordinal()];
        // Width of each rating band after reserving a separator gap between neighbouring bands.
        // Example: 2600 and 1800 with separator 30 and maxGroup 2 give (800 - 60) / 3 = 246. The
        // bands are then 2600..2354, 2324..2078 and 2048..1802.
        int ratingDifference = (maxRating - intParameters[ParameterKind.LowestRating.ordinal()] - (separator * maxGroup)) / (maxGroup + 1);
        playerRatings = new Integer[playerCount];
        int playerIndex = 0;
        for (int group = 0; group <= maxGroup; group++) {
            int groupMaxRating = maxRating - (group * ratingDifference) - (group * separator);
            for(Integer rating: groupRatings(groupMaxRating, groupMaxRating - ratingDifference, groupMembers[group])) {
                playerRatings[playerIndex++] = rating;
            }
        }
    }

    /**
     * Generates a list of ratings between {@code minRating} and {@code maxRating}
     * @param maxRating
     * @param minRating
     * @param count
     * @return {@code maxRating}, and if {@code count} is greater than 1 also {@code minRating}
     * and {@code count} - 2 random ratings between them, in decreasing order
     */
    private List<Integer> groupRatings(int maxRating, int minRating, int count) {
        // Both band ends are always included when count exceeds 1, and the inner values are
        // uniform draws between them. Example: 2600, 2354 and count 4 give 2600, two draws and
        // 2354, sorted in descending order. At least one rating is returned for any count.
        List<Integer> rawRatings = new ArrayList<>();
        rawRatings.add(maxRating);
        if (count > 1) {
            rawRatings.add(minRating);
            int range = maxRating - minRating;
            for (int i = 1; i <= count - 2; i++) {
                rawRatings.add(randomOffset(minRating, range));
            }
            Collections.sort(rawRatings);
            Collections.reverse(rawRatings);
        }
        return rawRatings;
    }


    private Player createPlayer(int id) {
        Player player = new Player();
        player.setPairingID(id);
        player.setRankingID(id);
        PlayerName playerName = new PlayerName();
        // The id appears zero-padded to four digits, so id 7 gives "Test0007 Player0007".
        playerName.setSimpleName(String.format("Test%04d Player%04d", id, id));
        player.setMainIdentity(playerName);
        
        List<Player.PlayerEntry> playerEntries= player.getRatings();
        Player.PlayerEntry playerEntry = new Player.PlayerEntry();
        playerEntries.add(playerEntry);
        playerEntry.setType("FIDE");
        // Requires playerRatings to be filled for every pairing number first.
        playerEntry.setValue(playerRatings[id - 1]);

        return player;
    }


    private void manageAbsences(int roundNumber) {
        Round absentData = new Round();
        boolean playerSet = false;

        // Runs from round 3 on and only with a positive RetiredRate. Players on the previous
        // round's forfeit-loss or zero-point-bye lists are candidates for a zero-point bye this
        // round.
        if ((roundNumber > 2) && (retiredRate > 0)) {
            Round lastRound = TournamentQueries.findRound(this.tournament, roundNumber - 1);
            List<Integer> absenceList = new ArrayList<>();
            absenceList.addAll(lastRound.getFl());
            absenceList.addAll(lastRound.getZpb());
            Round roundBeforeLast = TournamentQueries.findRound(this.tournament, roundNumber - 2);
            List<Integer> preRetirement = new ArrayList<>();
            preRetirement.addAll(roundBeforeLast.getFl());
            preRetirement.addAll(roundBeforeLast.getZpb());

            for (Integer absentPlayer: absenceList) {
                // A player absent in both previous rounds stays absent,
                // a player absent only in the last one retires with the retired rate
                if (   preRetirement.contains(absentPlayer)
                    || ((randomOffset(0, 100) < retiredRate))) {
                    absentData.getZpb().add(absentPlayer);
                    playerSet = true;
                }
            }
        }

        // With fewer than 10 players bucketSize is 0 and no random byes are given. The
        // zero-point-bye bucket grows with the pairing number, and the full-point-bye bucket grows
        // toward pairing number 1. Example: 100 players, gameCount 900 and zpbCount 6 give player
        // 95 a threshold of 2 * 10 * 6 / 10 = 12 out of 0..900, while player 5 gets 1.
        int bucketCount = 10;
        int bucketSize = playerCount / bucketCount;
        if (bucketSize > 0) {
            for (Integer i = 1; i <= playerCount; i++) {
                int zpbBucketNumber = 1 + i / bucketCount;
                int fpbBucketNumber = 1 + (playerCount - i) / bucketCount;
                // At most one bye kind per player here. A later test draws its random number only
                // when the earlier tests fail.
                if (randomOffset(0, gameCount) < (2 * zpbBucketNumber * zpbCount) / bucketSize) {
                    absentData.getZpb().add(i);
                    playerSet = true;

                } else if (randomOffset(0, gameCount) < hpbCount) {
                    absentData.getHpb().add(i);
                    playerSet = true;

                } else if (randomOffset(0, gameCount) < (2 * fpbBucketNumber * fpbCount) / bucketSize) {
                    absentData.getFpb().add(i);
                    playerSet = true;
                }
            } // for each player (i)
        }

        // The absence round is stored only when it has at least one player, and it takes the round
        // number it belongs to; the current round then points to it.
        if (playerSet) {
            // The new round is added before it receives its number; with no absences no round is
            // created here.
            TournamentQueries.getOrCreateRounds(tournament).getRounds().add(absentData);
            absentData.setRoundNumber(roundNumber);
            tournament.getHeader().setCurrentRound(roundNumber);
        }
    }


    /**
     * Counts derived from the parameters in {@link #generate()}; rates are applied per mille of the games
     */
    private int playerCount, roundCount, gameCount, retiredRate, zpbCount, hpbCount, fpbCount, forfeitCount, quickgameCount;

    private TournamentData tournament;

    /**
     * Registers the absences of the round, pairs it and assigns a random result to every board
     * @param roundNumber
     */
    private void manageRound(int roundNumber) {
        manageAbsences(roundNumber);

        // Pairs the current state of the tournament and stores the round, which findRound then
        // fetches by number.
        RoundPairer.pairAndStore(tournament);

        Round round = TournamentQueries.findRound(tournament, roundNumber);

        Iterator<PairingEntry> boardsIter = round.getPairings().getPairings().iterator();
        while (boardsIter.hasNext()) {
            PairingEntry board = boardsIter.next();
            int white = board.getWhite();
            int black = board.getBlack();
            // First draw decides a forfeit. A draw equal to the round number squared makes both
            // players lose. Otherwise an odd draw gives white the forfeit win and an even draw
            // gives it to black. Example: in round 3, a draw of 9 below forfeitCount is a double
            // forfeit. The players move to the did-not-play fields, and the forfeit-loss list
            // feeds manageAbsences in later rounds.
            int gameResult = randomOffset(0, gameCount);
            if (gameResult < forfeitCount) {
                board.setWhite(null);
                board.setBlack(null);
                board.setDnpHadWhite(white);
                board.setDnpHadBlack(black);
                if (gameResult == (roundNumber * roundNumber)) {
                    round.getFl().add(white);
                    round.getFl().add(black);
                } else if (gameResult % 2 == 1) {
                    round.getFw().add(white);
                    round.getFl().add(black);
                } else if (gameResult % 2 == 0) {
                    round.getFw().add(black);
                    round.getFl().add(white);
                }

            } else if ((gameResult = randomOffset(0, gameCount)) < quickgameCount) {
                Outcome whiteResult;
                Outcome blackResult;

                if ((quickgameCount > 2) && (gameResult == 0)) {
                    whiteResult = Outcome.QUICKWIN;
                    blackResult = Outcome.QUICKLOSS;

                } else if ((quickgameCount > 2) && (gameResult == quickgameCount - 1)) {
                    whiteResult = Outcome.QUICKLOSS;
                    blackResult = Outcome.QUICKWIN;
                    
                } else {
                    whiteResult = Outcome.QUICKDRAW;
                    blackResult = Outcome.QUICKDRAW;
                }
                ColorOutcome outcome = new ColorOutcome();
                board.setResult(outcome);
                outcome.setWhiteResult(whiteResult);
                outcome.setBlackResult(blackResult);

            } else {
                // Ratings are indexed by pairing number minus one, the layout set by buildPlayers
                // or loadFromTournament.
                Boolean whiteWins = playGame(playerRatings[white - 1], playerRatings[black - 1]);
                Outcome whiteResult;
                Outcome blackResult;
                ColorOutcome outcome = new ColorOutcome();
                board.setResult(outcome);
                
                if (whiteWins == null) {
                    whiteResult = Outcome.DRAW;
                    blackResult = Outcome.DRAW;

                } else if (whiteWins) {
                    whiteResult = Outcome.WIN;
                    blackResult = Outcome.LOSS;

                } else {
                    whiteResult = Outcome.LOSS;
                    blackResult = Outcome.WIN;
                }

                outcome.setWhiteResult(whiteResult);
                outcome.setBlackResult(blackResult);
            }  // if-else (randomOffset(0, gameCount) < quickgameCount)
        } // for each board
    }


    /**
     * Plays a game with win and loss probabilities depending on the ratings
     * @param whiteRating
     * @param blackRating
     * @return true when white wins, false when black wins, null for a draw
     */
    private  Boolean playGame(int whiteRating, int blackRating) {

        // Two curves split a single uniform draw u. u below the win bound means white wins; u
        // below the sum of both bounds means black wins; anything else is a draw. When the bounds
        // sum to 1 or more, no draw can occur.
        Boolean whiteWins = null;

        double whitePlayerWinsUpperbound = 1;
        double whitePlayerLosesLowerbound = 0;
        double rating = (whiteRating + blackRating) / 2.0;
        double ratingDifference = whiteRating - blackRating;

        // Zero up to an average rating of 1200 and growing above it. It lowers both peaks
        // quadratically.
        double nov2016Correction = rating > 1200 ? (rating - 1200) / 1200 : 0;

        final double drawMaxKasparoverSupport = 40.0;
        double drawMinKarpovSupport = drawMaxKasparoverSupport;      

        // Parameters of the white win probability curve
        final double maxWinPeak = 0.45 - 0.1 * nov2016Correction * nov2016Correction;
        final double minWinParabollicDifference = -1492 + 0.391 * rating;
        final double maxWinLineDifference =       1691 - 0.428 * rating;

        // Parameters of the white loss probability curve
        final double maxBlackLosePeak = 0.46 - 0.13 * nov2016Correction * nov2016Correction;
        final double minBlackLoseLineDifference = -80;
        final double minBlackLoseParabollicDifference = -1753 + 0.416 * rating;
        final double maxWhiteLoseParabollicDifference = 1428 - 0.388 * rating;

        // Rating difference normalized to each parabolic segment
        double differenceUpperBlackWinsToDrawBorder = (ratingDifference - minWinParabollicDifference) / (drawMaxKasparoverSupport - minWinParabollicDifference);
        double differenceDrawUpperBorderToLowermostWhiteWins = (ratingDifference - maxWinLineDifference) / (drawMaxKasparoverSupport - maxWinLineDifference);
        double differenceDrawLowerBorderToLowerWhiteLoses = (ratingDifference - minBlackLoseParabollicDifference) / (minBlackLoseLineDifference - minBlackLoseParabollicDifference);
        double differenceAmongUpperWhiteLosesToDraw = (ratingDifference - maxWhiteLoseParabollicDifference) / (minBlackLoseLineDifference - maxWhiteLoseParabollicDifference);

        // Win bound: 0 below the lower threshold, a rising parabola reaching maxWinPeak at
        // difference 40, and a parabola rising to 1 at maxWinLineDifference. Above that it stays
        // 1. A difference of exactly 40 takes the first parabola.
        if (ratingDifference < minWinParabollicDifference) {
            whitePlayerWinsUpperbound = 0;

        } else if ((minWinParabollicDifference <= ratingDifference) && (ratingDifference <= drawMaxKasparoverSupport)) {
            whitePlayerWinsUpperbound = maxWinPeak * differenceUpperBlackWinsToDrawBorder * differenceUpperBlackWinsToDrawBorder;

        } else if ((drawMinKarpovSupport <= ratingDifference) && (ratingDifference <= maxWinLineDifference)) {
            whitePlayerWinsUpperbound = 1 - (1 - maxWinPeak) * differenceDrawUpperBorderToLowermostWhiteWins * differenceDrawUpperBorderToLowermostWhiteWins;

        } else if (ratingDifference > maxWinLineDifference) {
            whitePlayerWinsUpperbound = 1;
        }

        // Loss bound mirrors this. It is 1 far below, falls from 1 to maxBlackLosePeak up to
        // difference -80, then falls to 0 at maxWhiteLoseParabollicDifference. The third branch
        // only sees differences above -80, because the second catches the rest.
        if (ratingDifference < minBlackLoseParabollicDifference) {
            whitePlayerLosesLowerbound = 1;

        } else if ((minBlackLoseParabollicDifference <= ratingDifference) && (ratingDifference <= minBlackLoseLineDifference)) {
            whitePlayerLosesLowerbound = 1 - (1 - maxBlackLosePeak) * differenceDrawLowerBorderToLowerWhiteLoses * differenceDrawLowerBorderToLowerWhiteLoses;

        } else if ((minBlackLoseParabollicDifference <= ratingDifference) && (ratingDifference <= maxWhiteLoseParabollicDifference)) {
            whitePlayerLosesLowerbound = maxBlackLosePeak * differenceAmongUpperWhiteLosesToDraw * differenceAmongUpperWhiteLosesToDraw;

        } else if (ratingDifference > maxWhiteLoseParabollicDifference) {
            whitePlayerLosesLowerbound = 0;
        }

        // Example: two players rated 1200 give a win bound of about 0.417 and a loss bound of
        // about 0.392. White then wins about 41.7% of games, black 39.2%, and about 19.1% are
        // draws.
        double totalProbabilityToLeavesOfDraw = randomDouble();
        if (totalProbabilityToLeavesOfDraw < whitePlayerWinsUpperbound + whitePlayerLosesLowerbound) {
            // True means white wins, false means black wins; whiteWins stays null for a draw.
            whiteWins = (totalProbabilityToLeavesOfDraw < whitePlayerWinsUpperbound);
        }

        return whiteWins;
    }


    /**
     * Seeded pseudo-random sequence of a generator instance
     */
    private class SeedSource {
        private Long seedValue;
        private Random random;

        SeedSource() {
            // The nanoTime reading becomes the recorded seed, so getSeed can report it for replay.
            this(System.nanoTime());
        }


        SeedSource(long seed)
        {
            seedValue = seed;
            random = new Random(seedValue.longValue());
            // Clearing the shared static seed means the next generator draws a fresh nanoTime seed
            // unless a caller sets one again.
            TournamentGenerator.seed = null;
        }

    } // class SeedSource

} // class TournamentGenerator
