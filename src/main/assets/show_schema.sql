-- The show database: one SQLite file per show, replaced whole by each sync.
-- Dates are epoch seconds; durations are minutes. Flags are 0/1 and default to 0, so that
-- conditions such as "deleted <> 1" or "unlisted = 0" hold for rows that leave them out.

CREATE TABLE screens (name TEXT, json TEXT);
CREATE TABLE customScreenCache (serverId TEXT, name TEXT, title TEXT, body TEXT);
CREATE TABLE manifests (tableName TEXT, currentVersion INTEGER);

CREATE TABLE events (serverId TEXT, parentId TEXT, title TEXT, description TEXT, type TEXT,
  date INTEGER, duration REAL, sortText TEXT, locationDescription TEXT, locationBoothId TEXT,
  exhibitorId TEXT, rowColor TEXT DEFAULT -1, listCellDefinition TEXT, sponsorImageUrl TEXT, sponsorLinkUrl TEXT,
  allowAddToSchedule INTEGER DEFAULT 1, audienceResponseEnabled INTEGER DEFAULT 0,
  questionsEnabled INTEGER DEFAULT 0, checkInEnabled INTEGER DEFAULT 0,
  unlisted INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0);
CREATE TABLE tracks (serverId TEXT, parentId TEXT, title TEXT, trackType TEXT, sortText TEXT);
CREATE TABLE eventTracks (eventId TEXT, trackId TEXT, deleted INTEGER DEFAULT 0);
CREATE TABLE speakers (serverId TEXT, name TEXT, sortText TEXT, company TEXT, title TEXT, bio TEXT, imageUrl TEXT);
CREATE TABLE speakerTypes (serverId TEXT, speakerId TEXT, type TEXT);
CREATE TABLE eventSpeakers (eventId TEXT, speakerId TEXT, role TEXT, sortOrder INTEGER, deleted INTEGER DEFAULT 0);
CREATE TABLE presentations (serverId TEXT, eventId TEXT, title TEXT);

CREATE TABLE abstracts (serverId TEXT, name TEXT, alpha TEXT, sortText TEXT, type TEXT, category TEXT,
  subCategory TEXT, keywords TEXT, authors TEXT, body TEXT, embargoDate INTEGER, embargoType TEXT,
  isEmbargoed INTEGER DEFAULT 0);
CREATE TABLE abstractAuthors (abstractId TEXT, speakerId TEXT);
CREATE TABLE eventAbstracts (eventId TEXT, abstractId TEXT, number TEXT, deleted INTEGER DEFAULT 0);

CREATE TABLE exhibitors (serverId TEXT, name TEXT, alpha TEXT, sortText TEXT, description TEXT,
  boothNumbers TEXT, rowColor TEXT, logoUrl TEXT, hideNameIfLogo INTEGER, meetingsApproved INTEGER DEFAULT 0,
  contactName TEXT, contactTitle TEXT, address TEXT, city TEXT, state TEXT, zip TEXT, country TEXT,
  phone TEXT, fax TEXT, email TEXT, website TEXT);
CREATE TABLE exhibitorStaff (serverId TEXT, exhibitorId TEXT, meetingSlots TEXT);
CREATE TABLE categories (serverId TEXT, parentId TEXT, name TEXT, sortText TEXT, categoryType TEXT,
  hidden INTEGER DEFAULT 0, itemCount INTEGER DEFAULT 0, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER);
CREATE TABLE categoryAssignments (categoryId TEXT, assignedId TEXT, assignedType TEXT);
CREATE TABLE categoryFeaturedAssignments (categoryId TEXT, assignedId TEXT, assignedType TEXT);
CREATE TABLE products (serverId TEXT, exhibitorId TEXT, name TEXT, sortText TEXT, description TEXT, imageUrl TEXT);
CREATE TABLE productCategories (serverId TEXT, productId TEXT, category1 TEXT, category2 TEXT, category3 TEXT);

CREATE TABLE places (serverId TEXT, name TEXT, sortText TEXT);
CREATE TABLE booths (serverId TEXT, placeId TEXT, number TEXT, requiredCaption TEXT, x REAL, y REAL);
CREATE TABLE boothAssignments (serverId TEXT, boothId TEXT, assignedId TEXT, assignedType TEXT);
CREATE TABLE routePoints (placeId TEXT, x REAL, y REAL);
CREATE TABLE localPlaces (serverId TEXT, name TEXT, sortText TEXT, type TEXT, subType TEXT, description TEXT,
  address TEXT, phone TEXT, website TEXT, latitude REAL, longitude REAL);

CREATE TABLE handouts (serverId TEXT, assignedId TEXT, assignedType TEXT, title TEXT, url TEXT, type TEXT,
  sortText TEXT, holdUntil INTEGER, removeAfter INTEGER, deleted INTEGER DEFAULT 0);
CREATE TABLE sessionHandouts (serverId TEXT);
CREATE TABLE videos (serverId TEXT, title TEXT, thumbnail TEXT, assignedId TEXT, assignedType TEXT);
CREATE TABLE videoFormats (videoId TEXT, type TEXT, url TEXT);
CREATE TABLE documents (serverId TEXT, name TEXT, type TEXT, url TEXT);
CREATE TABLE books (serverId TEXT, name TEXT, description TEXT, type TEXT);

CREATE TABLE objectAttributes (serverId TEXT, objectId TEXT, objectType TEXT, name TEXT, value TEXT,
  locale TEXT, visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0);
CREATE TABLE persons (serverId TEXT, attendeeId TEXT, name TEXT, title TEXT, companyName TEXT, bio TEXT,
  pictureUrl TEXT, email TEXT, phoneNumber TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT,
  zip TEXT, country TEXT, facebook TEXT, twitter TEXT, linkedIn TEXT, isHidden INTEGER DEFAULT 0);
CREATE TABLE personGroups (serverId TEXT, personId TEXT, groupName TEXT);
CREATE TABLE conferenceAlerts (serverId TEXT, title TEXT, description TEXT, date INTEGER);
-- Beacons: their regions are watched (IBeaconManger); an alert is given on entering the region
-- of its beacon (startTime, endTime: epoch seconds, 0 for none; repeatDuration: minutes, 0 for no limit).
CREATE TABLE beacons (serverId TEXT, name TEXT, uuid TEXT, major INTEGER, minor INTEGER, deleted INTEGER DEFAULT 0);
CREATE TABLE beaconAlerts (serverId TEXT, beaconId TEXT, code TEXT, type TEXT, title TEXT, description TEXT,
  actionUrl TEXT, filterList TEXT, startTime INTEGER DEFAULT 0, endTime INTEGER DEFAULT 0,
  repeatDuration INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0);
CREATE TABLE treasureHunts (serverId TEXT, surveyServerId TEXT, name TEXT);
CREATE TABLE treasureHuntGoals (serverId TEXT, treasureHuntId TEXT, surveyServerId TEXT, exhibitorId TEXT,
  name TEXT, codeHash TEXT);
-- Kept up to date row by row (SyncEngine.entitySync, INSERT OR REPLACE), hence the key.
CREATE TABLE twitterPosts (tweetId TEXT PRIMARY KEY, fromUser TEXT, fromUserProfileImageUrl TEXT, text TEXT,
  date INTEGER);
